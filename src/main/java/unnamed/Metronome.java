/*
 * Plays a metronome click through MainCanvas.midiControl and draws its settings panel on
 * MainCanvas. start spawns a worker that runs run(): each beat calls tick, which plays an accented
 * or plain note and in mode 2 flags a flash, then waits for the next beat time; stop clears
 * playing and thread to end it. A 15 ms TimerTask repaints the screen outside playback, and run
 * stops that timer on entry and restarts it on exit. moveSelection and adjustSelected edit the
 * three rows (mode, bpm, subdivision), and paint reads the same public fields without locking.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class Metronome implements Runnable {
   public int rowCount;
   public int focus = 0;
   public int previousFocus = 0;
   /**
    * Counts downbeats 1..4 and wraps; 0 when stopped; used as barsSprite's frame.
    */
   private int tickCount;
   public boolean flashing = false;
   public int mode;
   public boolean playing;
   /**
    * Position within the bar, 1..subdivision while playing and 0 when stopped; paint uses it as
    * stepsSprite's frame.
    */
   public int beatStep;
   /**
    * Milliseconds per beat, 60000 / bpm: 120 bpm gives 500, and 121 gives 495 after integer
    * division.
    */
   public int intervalMs;
   /**
    * Flips on every tick; paint uses it only to choose which of the two swing images mode 1 draws.
    */
   public boolean soundOn;
   public int subdivision;
   public int bpm;
   public boolean stopped;
   public Timer timer;
   public TimerTask timerTask;
   private ModeController menu;
   private MainCanvas screen;
   private boolean animating;
   private boolean paused;
   private Thread thread;
   private boolean movingUp;
   private int animStep;
   private int clickNote;
   private long currentTime;
   private long nextBeatTime;
   private int frameCount;

   /**
    * Per the MIDI standard, 192 is a program change selecting clickNote as the instrument, 144 a
    * note-on and 128 a note-off, all on channel 0. The 100 ms sleep runs on the worker thread and
    * counts toward each beat's time.
    */
   private void playNote(int note) {
      MainCanvas.midiControl.shortMidiEvent(192, this.clickNote, 0);
      MainCanvas.midiControl.shortMidiEvent(144, note, 127);

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
         e.printStackTrace();
      }

      MainCanvas.midiControl.shortMidiEvent(128, note, 127);
   }

   public Metronome(MainCanvas canvas, ModeController modeCtrl) {
      this.frameCount = 0;
      this.rowCount = 3;
      this.tickCount = 0;
      this.soundOn = true;
      this.screen = canvas;
      this.menu = modeCtrl;
      this.playing = false;
      this.mode = 1;
      this.animating = false;
      this.paused = false;
      this.animStep = 0;
      this.beatStep = 0;
      this.subdivision = 4;
      this.bpm = 120;
      this.stopped = true;
   }

   public final void run() {
      // The repaint timer stays off while playing; tick and the loop repaint instead, and the
      // timer restarts once the loop ends.
      this.stopTimer();
      this.stopped = false;
      this.tickCount = 0;
      this.beatStep = 0;
      if (this.mode == 1) {
         this.clickNote = 115;
      } else {
         this.clickNote = 52;
      }

      // Targets advance from this start by a fixed interval rather than from each wake-up, so spin
      // overshoot does not add up. At 120 bpm the first click plays at once, then targets fall at
      // +500 and +1000 ms; each beat spends about 100 ms in playNote and 50 ms asleep, then spins
      // the rest.
      this.nextBeatTime = System.currentTimeMillis();

      // a worker that a restart replaced stops too
      while(this.playing && this.thread == Thread.currentThread()) {
         // intervalMs is read again each beat, so a bpm change while playing applies from the next
         // beat.
         this.nextBeatTime += this.intervalMs;
         this.tick();

         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         // Ends the mode 2 flash that tick raised, so it shows for about 50 ms.
         this.flashing = false;
         this.screen.repaint();

         // Spin until the next beat is due.
         do {
            this.currentTime = System.currentTimeMillis();
         } while(this.currentTime < this.nextBeatTime);
      }

      // Runs after stop() has cleared playing or thread; because the loop test comes only after
      // the spin, this can happen up to one interval after stop.
      this.tickCount = 0;
      this.beatStep = 0;
      this.stopped = true;
      this.startTimer();
   }

   private void tick() {
      this.soundOn = !this.soundOn;
      // With subdivision 4, beatStep goes 1, 2, 3, 4, 1 and so on; step 1 plays the accented note
      // 77 and advances tickCount, the others play 72.
      this.beatStep = 1 + this.beatStep % this.subdivision;
      if (this.beatStep == 1) {
         this.tickCount = 1 + this.tickCount % 4;
         this.playNote(77);
      } else {
         this.playNote(72);
      }

      if (this.mode == 2) {
         this.flashing = true;
         this.screen.repaint();
      }

   }

   private void increaseBpm() {
      // bpm stays within 80..160; the arrowPressed flag makes paint show the pressed right arrow
      // of the bpm row (index 3, with 2 its left).
      if (this.bpm < 160) {
         this.screen.arrowPressed[3] = true;
         ++this.bpm;
         this.intervalMs = 60000 / this.bpm;
      }

   }

   private void decreaseBpm() {
      if (this.bpm > 80) {
         this.screen.arrowPressed[2] = true;
         --this.bpm;
         this.intervalMs = 60000 / this.bpm;
      }

   }

   public final void start() {
      MusicMate.keepBacklightOn();
      this.tickCount = 0;
      this.beatStep = 0;
      // The constructor leaves intervalMs at 0, so it is set here before the worker reads it.
      this.intervalMs = 60000 / this.bpm;
      this.playing = true;
      this.thread = new Thread(this);
      this.thread.start();
      if (this.screen.softKeysSwapped) {
         this.screen.setSoftLabels(4, 0);
      } else {
         this.screen.setTripleSoftLabels(0, 4, 13);
      }

   }

   public final void stop() {
      MusicMate.releaseBacklight();
      // Note-offs for both click notes, in case stop lands between a note-on and its note-off in
      // playNote.
      MainCanvas.midiControl.shortMidiEvent(128, 77, 127);
      MainCanvas.midiControl.shortMidiEvent(128, 72, 127);
      this.playing = false;
      if (this.screen.softKeysSwapped) {
         this.screen.setSoftLabels(3, 2);
      } else {
         this.screen.setTripleSoftLabels(2, 3, 13);
      }

      // Clearing thread makes the worker leave its loop even if a quick start sets playing again;
      // the worker is not waited for.
      this.thread = null;
      this.tickCount = 0;
      this.beatStep = 0;
      System.gc();
   }

   private void adjustSubdivision(boolean increase) {
      if (increase) {
         this.screen.arrowPressed[5] = true;
         // Steps between 2, 3 and 4 without wrapping; index 5 is the right arrow of row 2 and
         // index 4 its left.
         if (this.subdivision == 2) {
            this.subdivision = 3;
         } else if (this.subdivision == 3) {
            this.subdivision = 4;
         }
      } else {
         this.screen.arrowPressed[4] = true;
         if (this.subdivision == 4) {
            this.subdivision = 3;
         } else if (this.subdivision == 3) {
            this.subdivision = 2;
         }
      }

   }

   private void onModeChanged() {
      this.stop();
      // Any mode change stops playback; mode 3 is not played here but passed to menu.toggleMode.
      if (this.mode == 3) {
         this.menu.toggleMode();
      }

   }

   private String currentLabel() {
      return this.mode == 1 ? Labels.classicMetronomeLabels[this.screen.languageIndex] : Labels.digitalMetronomeLabels[this.screen.languageIndex];
   }

   public final void moveSelection(boolean up) {
      this.previousFocus = this.focus;
      this.movingUp = up;
      // Wraps at both ends: with rowCount 3, down from row 2 goes to 0 and up from row 0 goes to
      // 2. The highlight slides only while neither playing nor paused.
      if (!up) {
         if (this.focus < this.rowCount - 1) {
            ++this.focus;
         } else {
            this.focus = 0;
         }
      } else if (this.focus > 0) {
         --this.focus;
      } else {
         this.focus = this.rowCount - 1;
      }

      if (!this.playing && !this.paused) {
         this.animating = true;
      } else {
         this.animating = false;
      }

   }

   public final void adjustSelected(boolean increase) {
      // Row i owns arrows 2i (left, decrease) and 2i+1 (right, increase). Mode wraps through 1..3
      // both ways, and row 2 falls through into the empty default.
      switch (this.focus) {
         case 0:
            if (increase) {
               ++this.mode;
               if (this.mode > 3) {
                  this.mode = 1;
               }

               this.screen.arrowPressed[1] = true;
            } else {
               --this.mode;
               if (this.mode < 1) {
                  this.mode = 3;
               }

               this.screen.arrowPressed[0] = true;
            }

            this.onModeChanged();
            return;
         case 1:
            if (increase) {
               this.increaseBpm();
            } else {
               this.decreaseBpm();
            }

            return;
         case 2:
            this.adjustSubdivision(increase);
         default:
      }
   }

   public final void startTimer() {
      // Guarded so at most one timer runs; a cancelled java.util.Timer cannot be scheduled again,
      // which is why stopTimer nulls both fields.
      if (this.timer == null && this.timerTask == null) {
         this.timer = new Timer();
         this.timerTask = new TimerTask() {
            private final Metronome metronome;

            {
               this.metronome = Metronome.this;
            }

            public final void run() {
               Metronome.getScreen(this.metronome).repaint();
            }
         };
         // Repaints every 15 ms at a fixed rate, starting immediately, on the timer's own thread.
         this.timer.scheduleAtFixedRate(this.timerTask, 0L, 15L);
      }

   }

   public final void stopTimer() {
      if (this.timer != null && this.timerTask != null) {
         if (this.timer != null) {
            this.timer.cancel();
         }

         if (this.timerTask != null) {
            this.timerTask.cancel();
         }

         this.timer = null;
         this.timerTask = null;
      }

   }

   public final void release() {
      this.stop();
      this.stopTimer();
   }

   public final void reset() {
      this.tickCount = 0;
      this.beatStep = 0;
   }

   public final void paint(Graphics g) {
      // Width is the wider of 76 and the label, plus 48 for the arrows; for example, a 60-pixel
      // label on a 240-pixel screen gives width 124 at x 58.
      int panelWidth = 76;
      int textWidth = UiLayout.fontSmall.stringWidth(this.currentLabel());
      if (textWidth > 76) {
         panelWidth = textWidth;
      }

      panelWidth += 48;
      int panelX = (this.screen.screenWidth - panelWidth) / 2;
      this.screen.drawPanel(g, panelX, UiLayout.buttonPoints[0][1], panelWidth, 80, true);
      int highlightY;
      // Slide the highlight bar from the previously selected row.
      if (this.animating && !this.playing) {
         if (this.animStep < UiLayout.stepOffsets.length - 1) {
            ++this.animStep;
            if (this.movingUp) {
               if (this.previousFocus != 0) {
                  highlightY = UiLayout.buttonPoints[this.previousFocus * 2][1] - 2 * UiLayout.stepOffsets[this.animStep];
               } else {
                  highlightY = UiLayout.buttonPoints[(this.rowCount - 1) * 2][1] + 30 - 2 * UiLayout.stepOffsets[this.animStep];
               }
            } else if (this.previousFocus != this.rowCount - 1) {
               highlightY = UiLayout.buttonPoints[this.previousFocus * 2][1] + 2 * UiLayout.stepOffsets[this.animStep];
            } else {
               highlightY = UiLayout.buttonPoints[0][1] - 30 + 2 * UiLayout.stepOffsets[this.animStep];
            }
         } else {
            // One paint after the last step, the bar snaps to the focused row 1 px above its text
            // and the step count resets.
            this.animating = false;
            if (this.playing) {
               this.stopTimer();
            }

            this.animStep = 0;
            highlightY = UiLayout.buttonPoints[this.focus * 2][1] - 1;
         }
      } else {
         highlightY = UiLayout.buttonPoints[this.focus * 2][1] - 1;
      }

      this.screen.drawSelectionBar(g, panelX, highlightY, panelWidth, UiLayout.buttonPoints[0][1], 80);
      g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
      int i;
      g.setFont(UiLayout.fontSmall);
      if (this.mode == 1) {
         // In Graphics, anchor 17 is HCENTER|TOP and 20 is TOP|LEFT.
         g.drawImage(this.screen.cursorImage, this.screen.screenWidth / 2, MainCanvas.classicCursorYs[1], 17);
         if (this.soundOn) {
            g.drawImage(this.screen.swingImages[0], MainCanvas.swingPoints[0][0], MainCanvas.swingPoints[0][1], 20);
         } else {
            g.drawImage(this.screen.swingImages[1], MainCanvas.swingPoints[1][0], MainCanvas.swingPoints[1][1], 20);
         }
      } else {
         g.drawImage(this.screen.dotImage, UiLayout.dotPoint[0], UiLayout.dotPoint[1], 20);
         // The first flash image shows only on the bar's first step; the second shows on every
         // step.
         if (this.flashing) {
            if (this.beatStep == 1) {
               g.drawImage(this.screen.flashImages[0], UiLayout.flashPoints[0][0], UiLayout.flashPoints[0][1], 20);
            }

            g.drawImage(this.screen.flashImages[1], UiLayout.flashPoints[1][0], UiLayout.flashPoints[1][1], 20);
         }

         g.setColor(4080193);
         this.screen.barsSprite.setFrame(this.tickCount);
         this.screen.barsSprite.paint(g);
         this.screen.stepsSprite.setFrame(this.beatStep);
         this.screen.stepsSprite.paint(g);
      }

      g.setFont(UiLayout.fontSmall);
      g.setColor(4539717);
      g.setColor(3355443);
      if (this.focus == 0) {
         g.setColor(16777215);
      } else {
         g.setColor(8750469);
      }

      g.drawString(this.currentLabel(), this.screen.screenWidth / 2, UiLayout.buttonPoints[0][1], 17);
      if (this.focus == 1) {
         g.setColor(16777215);
      } else {
         g.setColor(8750469);
      }

      g.drawString("" + this.bpm, this.screen.screenWidth / 2, UiLayout.buttonPoints[2][1], 17);
      if (this.focus == 2) {
         g.setColor(16777215);
      } else {
         g.setColor(8750469);
      }

      if (this.subdivision == 2) {
         g.drawString(Labels.subdivisionTwoLabels[this.screen.languageIndex], this.screen.screenWidth / 2, UiLayout.buttonPoints[4][1], 17);
      } else if (this.subdivision == 3) {
         g.drawString(Labels.subdivisionThreeLabels[this.screen.languageIndex], this.screen.screenWidth / 2, UiLayout.buttonPoints[4][1], 17);
      } else {
         g.drawString(Labels.subdivisionFourLabels[this.screen.languageIndex], this.screen.screenWidth / 2, UiLayout.buttonPoints[4][1], 17);
      }

      if (this.screen.screenState == 9) {
         // Arrows at a limit are not drawn: bpm left at 80, bpm right at 160, subdivision left at
         // 2, subdivision right at 4, while mode arrows always show. In screen state 9 the focused
         // row shows normal arrows unless just pressed, and each pressed-image draw clears that
         // arrow's flag, so a press shows for one frame.
         for(i = 0; i < 6; ++i) {
            if (i != 2 || this.bpm != 80) {
               if (i != 3 || this.bpm != 160) {
                  if (i != 4 || this.subdivision != 2) {
                     if (i != 5 || this.subdivision != 4) {
                        if (!this.screen.arrowPressed[i] && i / 2 == this.focus) {
                           if (i % 2 == 0) {
                              g.drawImage(this.screen.arrowImages[i % 2], panelX + 2, UiLayout.buttonPoints[i][1], 20);
                           } else {
                              g.drawImage(this.screen.arrowImages[i % 2], panelX + panelWidth - 20, UiLayout.buttonPoints[i][1], 20);
                           }
                        } else {
                           if (i % 2 == 0) {
                              g.drawImage(this.screen.arrowPressedImages[i % 2], panelX + 2, UiLayout.buttonPoints[i][1], 20);
                           } else {
                              g.drawImage(this.screen.arrowPressedImages[i % 2], panelX + panelWidth - 20, UiLayout.buttonPoints[i][1], 20);
                           }

                           this.screen.arrowPressed[i] = false;
                        }
                     }
                  }
               }
            }
         }
      } else {
         // Outside screen state 9 the press flags are neither read nor cleared.
         for(i = 0; i < 6; ++i) {
            if (i != 2 || this.bpm != 80) {
               if (i != 3 || this.bpm != 160) {
                  if (i != 4 || this.subdivision != 2) {
                     if (i != 5 || this.subdivision != 4) {
                        if (i / 2 == this.focus) {
                           if (i % 2 == 0) {
                              g.drawImage(this.screen.arrowImages[i % 2], panelX + 2, UiLayout.buttonPoints[i][1], 20);
                           } else {
                              g.drawImage(this.screen.arrowImages[i % 2], panelX + panelWidth - 20, UiLayout.buttonPoints[i][1], 20);
                           }
                        } else if (i % 2 == 0) {
                           g.drawImage(this.screen.arrowPressedImages[i % 2], panelX + 2, UiLayout.buttonPoints[i][1], 20);
                        } else {
                           g.drawImage(this.screen.arrowPressedImages[i % 2], panelX + panelWidth - 20, UiLayout.buttonPoints[i][1], 20);
                        }
                     }
                  }
               }
            }
         }
      }

      g.setFont(UiLayout.fontLarge);
      g.setColor(16777215);
      g.drawString((String)this.screen.titles.elementAt(1), this.screen.screenWidth >> 1, 5, 17);
      // Every 100 paints a garbage collection is requested.
      ++this.frameCount;
      if (this.frameCount == 100) {
         System.gc();
         this.frameCount = 0;
      }

   }

   /**
    * Static accessor used by the TimerTask in startTimer.
    */
   public static MainCanvas getScreen(Metronome metronome) {
      return metronome.screen;
   }
}

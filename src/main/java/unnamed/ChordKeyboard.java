/*
 * Runs a two-mode piano screen. In mode 1 a twelve-key octave sounds one MIDI note through the
 * shared MIDI control, and in mode 2 a 24-key view lights the notes of a chord picked by root and
 * type and plays that chord from a MIDI file. Chord definitions arrive as text through loadChords
 * and are split into seven per-type lists, which are indexed by rootIndex and chordType each time
 * a chord is painted or loaded. Input methods (setKey, moveFocus, changeValue, onValue) change
 * shared fields such as mode, focus, playing and the selection, and paint reads them on every
 * frame. A 15 ms repaint timer drives drawing, a 280 ms animation timer steps tickCounter so chord
 * keys light one after another, and paint stops playback once three seconds have passed since
 * startTime.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Listens to the chord player so that its STOPPED event ends the key-lighting animation, and takes
 * integer values through onValue to jump straight to a chord.
 */
public final class ChordKeyboard implements PlayerListener, IntListener {
    private MainCanvas canvas;
    /**
     * 1 is the single-note keyboard and 2 the chord view; toggleMode flips between them, and paint
     * draws nothing for other values.
     */
    public int mode = 2;
    private VolumeControl volumeControl;
    /**
     * Selected key of the single-note keyboard, kept in 0..11 by changeKeyIndex; noteOn plays MIDI
     * note keyIndex + 72.
     */
    public int keyIndex;
    /**
     * Position inside the chosen per-type chord list; changeRoot cycles it through 0..12 (13
     * positions) and decodeChord sets it to (value - 1) / 7, so every type list needs an entry at
     * each used index or elementAt throws.
     */
    public int rootIndex = 0;
    /**
     * 0 major, 1 maj7, 2 seventh, 3 minor, 4 minor7, 5 aug, 6 dim, as read by getChordList.
     */
    private int chordType = 0;

    /**
     * Each list holds parsed chord vectors in the order they appear in the loaded text, and that
     * order is what rootIndex counts.
     */
    private Vector majorChords;
    private Vector minorChords;
    private Vector seventhChords;
    private Vector maj7Chords;
    private Vector minor7Chords;
    private Vector augChords;
    private Vector dimChords;
    public String chordName;
    public String chordSymbol;
    /**
     * Parsed from field 4 of the current chord; it is the key the preset saver matches on.
     */
    public byte chordId;
    /**
     * Integer key numbers of the current chord, 1-based; loadChord only lights them correctly when
     * they are ascending and within 1..24.
     */
    public Vector notes;
    public Player player;
    /**
     * Selected menu row, 0..optionCount-1; row 0 is always the mode switch.
     */
    public int focus;
    /**
     * True while the selection bar is sliding between rows; the paint methods advance it one step
     * per frame and clear it at the end.
     */
    private boolean animating;
    public boolean scrolling;
    private boolean movingUp;
    private int previousFocus;
    /**
     * Index into UiLayout.stepOffsets for the current frame of the bar slide.
     */
    private int scrollStep;
    /**
     * Menu rows: 3 in chord mode (mode, root, type) and 2 in single-note mode (mode, key).
     */
    public int optionCount;
    private int noteCount;
    /**
     * One flag per key of the 24-key chord view, rebuilt by loadChord.
     */
    private boolean[] keyLit = new boolean[24];
    /**
     * Scratch flag in paintChords telling whether the key being drawn sits at a black-key
     * position.
     */
    private boolean sharpKey;
    private Vector chordData;
    /**
     * Counts paints so that paint can call System.gc on every hundredth frame.
     */
    private int frameCounter = 0;

    /**
     * MIDI note currently sounding, or 0 for none; stopPlayback sends its note-off and clears it.
     */
    private int playingNote;
    public boolean playing;
    /**
     * When true while playing, the next press of the same key closes the player and restores the
     * idle labels instead of sounding again.
     */
    public boolean stopped = false;
    /**
     * Set when playback starts; the paint methods stop playback once more than 3000 ms have
     * passed.
     */
    public long startTime;
    /**
     * Frames during which a just-pressed key is drawn with its plain image before its playing
     * image; a repeat press of the same key resets it to 1.
     */
    public int flashCount = 1;
    public int lastKey = 0;
    /**
     * Advanced by the animation timer; in paintChords a lit key whose remaining count is below
     * this value is drawn as played.
     */
    private int tickCounter;
    /**
     * 3 for triads and 4 otherwise, set by paintChords and read by the animation task to choose
     * its reset value.
     */
    private int chordSize;
    private Timer redrawTimer;
    private TimerTask redrawTask;
    private Timer animationTimer;
    private TimerTask animationTask;
    /**
     * Maps a key's position within the twelve-key octave to a column 0..3 of the canvas key image
     * arrays.
     */
    private static final int[] patternIndex = new int[]{0, 1, 2, 1, 3, 0, 1, 2, 1, 2, 1, 3};
    /**
     * Must be attached through attachPresetSaver before chord-mode painting or value changes,
     * because both call it without a null check.
     */
    public PresetSaver presetSaver;

    /**
     * Sets up empty chord lists and idle focus state; loadChords must run before a chord is looked
     * up, because getChordList reads an element from these lists. mode starts at 2, so optionCount
     * becomes 3.
     */
    public ChordKeyboard(MainCanvas canvas) {
        this.canvas = canvas;
        this.majorChords = new Vector();
        this.minorChords = new Vector();
        this.seventhChords = new Vector();
        this.maj7Chords = new Vector();
        this.minor7Chords = new Vector();
        this.focus = 0;
        this.animating = false;
        this.scrolling = false;
        this.previousFocus = this.focus;
        this.scrollStep = 0;
        if (this.mode == 2) {
            this.optionCount = 3;
        } else {
            this.optionCount = 2;
        }
    }

    private String getChordName() {
        return this.canvas.labels.translateChord(this.chordName);
    }

    private String getChordSymbol() {
        return this.canvas.labels.translateType(this.chordSymbol);
    }

    /**
     * For mode 1 this selects program 0 on MIDI channel 0 with bank -1 (the default bank under
     * MIDIControl.setProgram); for any other mode it only requests garbage collection.
     */
    private static void setInstrument(int newMode) {
        if (newMode == 1) {
            MainCanvas.midiControl.setProgram(0, -1, 0);
        }

        System.gc();
    }

    /**
     * Picks the per-type list by chordType and returns the chord at rootIndex, e.g. chordType 3
     * with rootIndex 2 gives minorChords.elementAt(2); a chordType outside 0..6 returns null.
     */
    private Vector getChordList() {
        Vector chord = null;
        if (this.chordType == 0) {
            chord = (Vector) this.majorChords.elementAt(this.rootIndex);
        } else if (this.chordType == 1) {
            chord = (Vector) this.maj7Chords.elementAt(this.rootIndex);
        } else if (this.chordType == 2) {
            chord = (Vector) this.seventhChords.elementAt(this.rootIndex);
        } else if (this.chordType == 3) {
            chord = (Vector) this.minorChords.elementAt(this.rootIndex);
        } else if (this.chordType == 4) {
            chord = (Vector) this.minor7Chords.elementAt(this.rootIndex);
        } else if (this.chordType == 5) {
            chord = (Vector) this.augChords.elementAt(this.rootIndex);
        } else if (this.chordType == 6) {
            chord = (Vector) this.dimChords.elementAt(this.rootIndex);
        }

        return chord;
    }

    /**
     * A chord vector holds the name at 0, the type text at 1, the MIDI file name at 2 (used by
     * loadPlayer), the note list at 3 and the id text at 4. Keys are lit by walking 0..23 and
     * comparing key+1 with the next unmatched note, so notes [1,5,8] light keys 0, 4 and 7; an
     * out-of-order note stops any later note from matching.
     */
    private void loadChord() {
        this.chordData = this.getChordList();
        this.chordName = (String) this.chordData.elementAt(0);
        this.chordSymbol = (String) this.chordData.elementAt(1);
        this.notes = (Vector) this.chordData.elementAt(3);
        // Byte.parseByte throws NumberFormatException if field 4 is not a number in -128..127.
        this.chordId = Byte.parseByte((String) this.chordData.elementAt(4));
        this.noteCount = 0;

        for (int key = 0; key < 24; ++key) {
            // Integer.equals compares by value, which matches the Integer objects that parseChords
            // stores.
            if (this.noteCount < this.notes.size() && (new Integer(key + 1)).equals(this.notes.elementAt(this.noteCount))) {
                this.keyLit[key] = true;
                ++this.noteCount;
            } else {
                this.keyLit[key] = false;
            }
        }

    }

    /**
     * An empty array leaves the existing chord lists untouched; otherwise the bytes are decoded
     * with the platform default charset and parsed.
     */
    public final void loadChords(byte[] data) {
        String text = "";
        if (data.length > 0) {
            try {
                text = new String(data);
            } catch (Exception e) {
                ;
            }

            this.parseChords(text);
        }

    }

    // Each <chord>...</chord> block holds ';'-terminated fields; a field containing ','
    // is a list of ','-terminated note numbers, the second field is the chord type.
    private void parseChords(String text) {
        // Every list is rebuilt, so a second load replaces all earlier chords instead of adding to
        // them.
        this.majorChords = new Vector();
        this.minorChords = new Vector();
        this.seventhChords = new Vector();
        this.maj7Chords = new Vector();
        this.minor7Chords = new Vector();
        this.augChords = new Vector();
        this.dimChords = new Vector();
        int length = text.length();
        int chordEnd = 0;

        for (int start = 0; start < length; ++start) {
            if (text.startsWith("<chord>", start)) {
                // 7 is the length of "<chord>", so end starts scanning right after the opening
                // tag.
                int end = start + 7;
                while (end < length) {
                    if (!text.startsWith("</chord>", end)) {
                        ++end;
                        continue;
                    }

                    // 8 is the length of "</chord>", so chordEnd points just past the closing tag.
                    chordEnd = end + 8;
                    String body;
                    int bodyLength = (body = text.substring(start + 7, end)).length();
                    Vector chord = new Vector();

                    // Each time a ';' is found, the text before it becomes a field and body is cut
                    // to the text after it, so text after the last ';' is never stored.
                    for (int pos = 0; pos < bodyLength; ++pos) {
                        if (body.startsWith(";", pos)) {
                            String field = body.substring(0, pos).trim();
                            // Each value must end with ','; "1,5,8," gives [1,5,8], while "1,5,8"
                            // gives only [1,5]. A value that is not a number throws
                            // NumberFormatException, which loadChords does not catch.
                            if (field.indexOf(",") != -1) {
                                int fieldLength = field.length();
                                Vector values = new Vector();

                                for (int valuePos = 0; valuePos < fieldLength; ++valuePos) {
                                    if (field.startsWith(",", valuePos)) {
                                        String value = field.substring(0, valuePos);
                                        values.addElement(new Integer(Integer.parseInt(value)));
                                        fieldLength = (field = field.substring(valuePos + 1, fieldLength)).length();
                                        valuePos = 0;
                                    }
                                }

                                chord.addElement(values);
                            } else {
                                chord.addElement(field);
                            }

                            bodyLength = (body = body.substring(pos + 1, bodyLength)).length();
                            pos = 0;
                        }
                    }

                    // Field 1 must be plain text naming the type; a block with fewer than two
                    // fields throws, and a type matching none of the seven names is dropped.
                    if (((String) chord.elementAt(1)).equals("major")) {
                        this.majorChords.addElement(chord);
                    } else if (((String) chord.elementAt(1)).equals("minor")) {
                        this.minorChords.addElement(chord);
                    } else if (((String) chord.elementAt(1)).equals("7")) {
                        this.seventhChords.addElement(chord);
                    } else if (((String) chord.elementAt(1)).equals("maj7")) {
                        this.maj7Chords.addElement(chord);
                    } else if (((String) chord.elementAt(1)).equals("minor7")) {
                        this.minor7Chords.addElement(chord);
                    } else if (((String) chord.elementAt(1)).equals("aug")) {
                        this.augChords.addElement(chord);
                    } else if (((String) chord.elementAt(1)).equals("dim")) {
                        this.dimChords.addElement(chord);
                    }

                    break;
                }

                // Drops the handled block and continues scanning the remaining text.
                length = (text = text.substring(chordEnd, length)).length();
                start = 0;
            }
        }

    }

    /**
     * softKeysSwapped chooses between the two-label and three-label soft key layouts. In chord
     * mode this also starts the key-lighting timer and the prefetched player, while startTime is
     * recorded in both modes for the three-second cutoff in paint.
     */
    public final void startPlayback() {
        if (this.canvas.softKeysSwapped) {
            this.canvas.setSoftLabels(4, 0);
        } else {
            this.canvas.setTripleSoftLabels(0, 4, 13);
        }

        if (this.mode == 2) {
            this.startAnimation();
        }

        try {
            this.startTime = System.currentTimeMillis();
            if (this.mode == 2) {
                this.player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Status 144 is a MIDI note-on on channel 0 at velocity 100; keyIndex 0 gives note 72 and
     * keyIndex 11 gives note 83.
     */
    public final void noteOn() {
        this.playingNote = this.keyIndex + 72;
        MainCanvas.midiControl.shortMidiEvent(144, this.playingNote, 100);
        System.gc();
    }

    /**
     * STOPPED arrives both when the chord file ends and after stopPlayback calls stop, and in both
     * cases the animation timer is cancelled and tickCounter is reset.
     */
    public final void playerUpdate(Player source, String event, Object eventData) {
        if (event.equals(PlayerListener.STOPPED)) {
            this.stopAnimation();
        }

    }

    /**
     * Closes any earlier player first so that only one is open, then builds the file path from
     * field 2 of the current chord. The new player is prefetched at full volume so that start can
     * begin without loading. Any exception is printed, and if creation fails, player stays null.
     */
    public final void loadPlayer() {
        if (this.player != null) {
            try {
                this.player.close();
                this.player = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Vector chord = this.getChordList();
        String path = this.canvas.modulePath + "module_piano/audio/1/" + chord.elementAt(2);
        String contentType = "audio/midi";
        FileDownloader downloader = FileDownloader.getInstance();

        try {
            this.player = downloader.createPlayer(path, contentType);
            this.player.addPlayerListener(this);
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(100);
            }

            this.player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * A repeat of the same key while playing only resets flashCount; any other press clears
     * stopped. With stopped false the note sounds and playback starts, so pressing key 3 twice in
     * a row plays it again. The else branch runs only for a repeat press while stopped is true.
     */
    public final void setKey(int key) {
        if (this.lastKey == key && this.playing) {
            this.flashCount = 1;
        } else {
            this.stopped = false;
        }

        if (!this.stopped) {
            this.noteOn();
            this.startPlayback();
            this.playing = true;
            if (this.canvas.softKeysSwapped) {
                this.canvas.setSoftLabels(4, 0);
            } else {
                this.canvas.setTripleSoftLabels(0, 4, 13);
            }
        } else if (this.playing && this.stopped) {
            try {
                this.player.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.canvas.softKeysSwapped) {
                this.canvas.setSoftLabels(5, 2);
            } else {
                this.canvas.setTripleSoftLabels(2, 5, 13);
            }

            this.playing = false;
            this.stopped = false;
        }

        this.lastKey = key;
    }

    /**
     * Sets the idle soft labels and ends any selection-bar slide. It then sends a MIDI note-off
     * (status 128) for the sounding note and, in chord mode, stops the player, whose STOPPED event
     * then cancels the animation timer.
     */
    public final void stopPlayback() {
        if (this.canvas.softKeysSwapped) {
            this.canvas.setSoftLabels(5, 2);
        } else {
            this.canvas.setTripleSoftLabels(2, 5, 13);
        }

        this.animating = false;

        try {
            if (this.playingNote != 0) {
                MainCanvas.midiControl.shortMidiEvent(128, this.playingNote, 0);
                this.playingNote = 0;
            }

            if (this.player != null) {
                if (this.mode == 2) {
                    this.player.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.playing = false;
    }

    /**
     * Public entry point that does the same as stopPlayback.
     */
    public final void stopAll() {
        this.stopPlayback();
    }

    /**
     * Stops sound before switching so nothing keeps playing in the other mode, then moves focus
     * back to row 0, flips mode and its row count, and sets up the instrument for the new mode.
     */
    private void toggleMode() {
        if (this.player != null && (this.player.getState() == Player.STARTED || this.mode == 1)) {
            this.stopPlayback();
        }

        this.focus = 0;
        if (this.mode == 1) {
            this.mode = 2;
            this.optionCount = 3;
        } else {
            this.mode = 1;
            this.optionCount = 2;
        }

        setInstrument(this.mode);
    }

    /**
     * Cycles rootIndex through 0..12 with wraparound (12 up gives 0, 0 down gives 12). Arrow flag
     * 3 or 2 makes the paint methods draw that arrow pressed for one frame, and playback stops
     * because the chord has changed.
     */
    private void changeRoot(boolean increase) {
        if (increase) {
            this.canvas.arrowPressed[3] = true;
            if (this.rootIndex < 12) {
                ++this.rootIndex;
            } else {
                this.rootIndex = 0;
            }
        } else {
            this.canvas.arrowPressed[2] = true;
            if (this.rootIndex > 0) {
                --this.rootIndex;
            } else {
                this.rootIndex = 12;
            }
        }

        this.stopPlayback();
    }

    /**
     * Moves focus down or up with wraparound, e.g. with 3 rows down from 2 gives 0 and up from 0
     * gives 2. previousFocus and movingUp give the paint methods the start point and direction of
     * the bar slide, which is skipped while scrolling is set.
     */
    public final void moveFocus(boolean up) {
        this.movingUp = up;
        this.previousFocus = this.focus;
        if (!up) {
            if (this.focus < this.optionCount - 1) {
                ++this.focus;
            } else {
                this.focus = 0;
            }
        } else if (this.focus > 0) {
            --this.focus;
        } else {
            this.focus = this.optionCount - 1;
        }

        if (this.scrolling) {
            this.animating = false;
        } else {
            this.animating = true;
        }

    }

    /**
     * Left or right on the focused row. Row 0 flags arrow 0 or 1 and toggles mode, and in chord
     * mode rows 1 and 2 change root and type. The chord-mode branch is chosen before the change,
     * so applyPreset still runs when row 0 has just switched to mode 1.
     */
    public final void changeValue(boolean increase) {
        if (this.mode == 2) {
            switch (this.focus) {
                case 0:
                    if (increase) {
                        this.canvas.arrowPressed[1] = true;
                    } else {
                        this.canvas.arrowPressed[0] = true;
                    }

                    this.toggleMode();
                    break;
                case 1:
                    this.changeRoot(increase);
                    break;
                case 2:
                    this.changeChordType(increase);
            }

            this.applyPreset();
        } else {
            switch (this.focus) {
                case 0:
                    if (increase) {
                        this.canvas.arrowPressed[1] = true;
                    } else {
                        this.canvas.arrowPressed[0] = true;
                    }

                    this.toggleMode();
                    break;
                case 1:
                    this.changeKeyIndex(increase);
            }
        }

    }

    /**
     * Cycles chordType through 0..6 with wraparound, flags arrow 5 or 4 for the paint methods, and
     * stops playback.
     */
    private void changeChordType(boolean increase) {
        if (increase) {
            this.canvas.arrowPressed[5] = true;
            if (this.chordType < 6) {
                ++this.chordType;
            } else {
                this.chordType = 0;
            }
        } else {
            this.canvas.arrowPressed[4] = true;
            if (this.chordType > 0) {
                --this.chordType;
            } else {
                this.chordType = 6;
            }
        }

        this.stopPlayback();
    }

    /**
     * Cycles keyIndex through 0..11 with wraparound, flags arrow 3 or 2, and stops playback.
     */
    private void changeKeyIndex(boolean increase) {
        if (increase) {
            this.canvas.arrowPressed[3] = true;
            if (this.keyIndex < 11) {
                ++this.keyIndex;
            } else {
                this.keyIndex = 0;
            }
        } else {
            this.canvas.arrowPressed[2] = true;
            if (this.keyIndex > 0) {
                --this.keyIndex;
            } else {
                this.keyIndex = 11;
            }
        }

        this.stopPlayback();
    }

    /**
     * Creates the repaint timer only once, at a fixed 15 ms rate (about 66 frames per second), and
     * reapplies the instrument for the current mode on each call.
     */
    public final void startRedraw() {
        if (this.redrawTimer == null && this.redrawTask == null) {
            this.redrawTimer = new Timer();
            this.redrawTask = new TimerTask() {
                public final void run() {
                    ChordKeyboard.getOwner(ChordKeyboard.this).repaint();
                }
            };
            this.redrawTimer.scheduleAtFixedRate(this.redrawTask, 0L, 15L);
        }

        setInstrument(this.mode);
    }

    /**
     * tickCounter is reset on every call, but the timer is created only if none exists. Each 280
     * ms run adds 1 to tickCounter. For a triad, runs 1..6 bring it to 6, run 7 sets it to 0 (all
     * keys unlit), run 8 sets it to 3 (all three lit), and after that it keeps rising. A four-note
     * chord follows the same steps with 4.
     */
    private void startAnimation() {
        this.tickCounter = 0;
        if (this.animationTimer == null && this.animationTask == null) {
            this.animationTimer = new Timer();
            this.animationTask = new TimerTask() {
                public int count = 0;

                public final void run() {
                    ++this.count;
                    nextTick(ChordKeyboard.this);
                    if (getChordSize(ChordKeyboard.this) == 3) {
                        if (this.count >= 7 && this.count < 8) {
                            setTickCounter(ChordKeyboard.this, 0);
                        }

                        if (this.count == 8) {
                            setTickCounter(ChordKeyboard.this, 3);
                            return;
                        }
                    } else if (getChordSize(ChordKeyboard.this) == 4) {
                        if (this.count >= 7 && this.count < 8) {
                            setTickCounter(ChordKeyboard.this, 0);
                        }

                        if (this.count == 8) {
                            setTickCounter(ChordKeyboard.this, 4);
                        }
                    }

                }
            };
            this.animationTimer.scheduleAtFixedRate(this.animationTask, 0L, 280L);
        }

    }

    /**
     * Cancels the repaint timer and task and clears both fields, since a cancelled java.util.Timer
     * cannot be scheduled again; startRedraw then builds fresh ones.
     */
    public final void stopRedraw() {
        if (this.redrawTimer != null && this.redrawTask != null) {
            if (this.redrawTimer != null) {
                this.redrawTimer.cancel();
            }

            if (this.redrawTask != null) {
                this.redrawTask.cancel();
            }

            this.redrawTimer = null;
            this.redrawTask = null;
        }

    }

    /**
     * Resetting tickCounter to 0 makes paintChords draw every chord key unplayed; clearing the
     * fields lets startAnimation create a new timer.
     */
    private void stopAnimation() {
        this.tickCounter = 0;
        if (this.animationTimer != null && this.animationTask != null) {
            if (this.animationTimer != null) {
                this.animationTimer.cancel();
            }

            if (this.animationTask != null) {
                this.animationTask.cancel();
            }

            this.animationTimer = null;
            this.animationTask = null;
        }

    }

    /**
     * Draws the single-note screen. The panel is max(76, title width) + 48 pixels wide and
     * centred, e.g. a 60-pixel title on a 240-pixel screen gives width 124 at x 58. Each row has
     * an even-indexed left arrow point and an odd-indexed right one in UiLayout.buttonPointsAlt,
     * so row r sits at y buttonPointsAlt[r*2][1].
     */
    private void paintSimple(Graphics graphics) {
        graphics.setFont(UiLayout.fontSmall);
        graphics.setColor(0xFFFFFF);
        int labelWidth = 76;
        int textWidth;
        if ((textWidth = UiLayout.fontSmall.stringWidth(Labels.keyboardModeTitles[this.canvas.languageIndex])) > 76) {
            labelWidth = textWidth;
        }

        int panelWidth = labelWidth + 16 + 32;
        int panelX = (this.canvas.screenWidth - panelWidth) / 2;
        this.canvas.drawPanel(graphics, panelX, UiLayout.buttonPointsAlt[0][1], panelWidth, 50, true);
        int barY = 0;
        // During a slide, each frame moves the bar from the previous row by 2 *
        // stepOffsets[scrollStep] in the slide direction. Wrapped moves start 30 pixels beyond the
        // last or first row, and once the steps run out the bar snaps to the focused row and the
        // slide ends.
        if (this.animating) {
            if (this.scrollStep < UiLayout.stepOffsets.length - 1) {
                ++this.scrollStep;
                if (this.movingUp) {
                    if (this.previousFocus != 0) {
                        barY = UiLayout.buttonPointsAlt[this.previousFocus * 2][1] - 2 * UiLayout.stepOffsets[this.scrollStep];
                    } else {
                        barY = UiLayout.buttonPointsAlt[(this.optionCount - 1) * 2][1] + 30 - 2 * UiLayout.stepOffsets[this.scrollStep];
                    }
                } else if (this.previousFocus != this.optionCount - 1) {
                    barY = UiLayout.buttonPointsAlt[this.previousFocus * 2][1] + 2 * UiLayout.stepOffsets[this.scrollStep];
                } else {
                    barY = UiLayout.buttonPointsAlt[0][1] - 30 + 2 * UiLayout.stepOffsets[this.scrollStep];
                }
            } else if (this.animating) {
                this.animating = false;
                this.scrollStep = 0;
                barY = UiLayout.buttonPointsAlt[this.focus * 2][1] - 1;
            }
        } else {
            barY = UiLayout.buttonPointsAlt[this.focus * 2][1] - 1;
        }

        this.canvas.drawSelectionBar(graphics, panelX, barY, panelWidth, UiLayout.buttonPointsAlt[0][1], 50);
        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        int index;
        // On screen state 4 the focused row's arrows use the normal image unless just pressed.
        // Unfocused or pressed arrows use the pressed image, and their flag is cleared after
        // drawing, so a press shows for exactly one frame.
        if (this.canvas.screenState == 4) {
            for (index = 0; index < 4; ++index) {
                if (!this.canvas.arrowPressed[index] && index / 2 == this.focus) {
                    if (index % 2 == 0) {
                        graphics.drawImage(this.canvas.arrowImages[index % 2], panelX + 2, UiLayout.buttonPointsAlt[index][1], 20);
                    } else {
                        graphics.drawImage(this.canvas.arrowImages[index % 2], panelWidth + panelX - 20, UiLayout.buttonPointsAlt[index][1], 20);
                    }
                } else {
                    if (index % 2 == 0) {
                        graphics.drawImage(this.canvas.arrowPressedImages[index % 2], panelX + 2, UiLayout.buttonPointsAlt[index][1], 20);
                    } else {
                        graphics.drawImage(this.canvas.arrowPressedImages[index % 2], panelWidth + panelX - 20, UiLayout.buttonPointsAlt[index][1], 20);
                    }

                    this.canvas.arrowPressed[index] = false;
                }
            }
        } else {
            for (index = 0; index < 4; ++index) {
                if (index / 2 == this.focus) {
                    if (index % 2 == 0) {
                        graphics.drawImage(this.canvas.arrowImages[patternIndex[index % 12]], panelX + 2, UiLayout.buttonPointsAlt[index][1], 20);
                    } else {
                        graphics.drawImage(this.canvas.arrowImages[patternIndex[index % 12]], panelWidth + panelX - 20, UiLayout.buttonPointsAlt[index][1], 20);
                    }
                } else if (index % 2 == 0) {
                    graphics.drawImage(this.canvas.arrowPressedImages[patternIndex[index % 12]], panelX + 2, UiLayout.buttonPointsAlt[index][1], 20);
                } else {
                    graphics.drawImage(this.canvas.arrowPressedImages[patternIndex[index % 12]], panelWidth + panelX - 20, UiLayout.buttonPointsAlt[index][1], 20);
                }
            }
        }

        if (this.focus == 0) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(8750469);
        }

        graphics.drawString(Labels.keyboardModeTitles[this.canvas.languageIndex], this.canvas.screenWidth / 2, UiLayout.buttonPointsAlt[0][1], Graphics.TOP | Graphics.HCENTER);
        // The repaint timer calls paint every 15 ms, so a note is cut off within about one frame
        // after three seconds.
        if (this.playing) {
            long elapsed = System.currentTimeMillis() - this.startTime;
            if (elapsed > 3000L) {
                this.stopPlayback();
            }
        }

        if (this.focus == 1) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(8750469);
        }

        graphics.drawString(MainCanvas.buttonLabels[this.keyIndex], this.canvas.screenWidth / 2, UiLayout.buttonPointsAlt[2][1], Graphics.TOP | Graphics.HCENTER);

        // Keys are drawn from 11 down to 0. While playing, the selected key shows its plain image
        // for flashCount frames and then its playing image, and key 0 uses its own image when not
        // selected.
        for (index = 11; index >= 0; --index) {
            if (index == this.keyIndex) {
                if (this.playing) {
                    if (this.flashCount > 0) {
                        graphics.drawImage(this.canvas.keyImages[0][patternIndex[this.keyIndex]], MainCanvas.noteKeyPoints[index][0], MainCanvas.noteKeyPoints[index][1], Graphics.TOP | Graphics.LEFT);
                        --this.flashCount;
                    } else {
                        graphics.drawImage(this.canvas.keyPlayImages[0][patternIndex[this.keyIndex]], MainCanvas.noteKeyPoints[index][0], MainCanvas.noteKeyPoints[index][1], Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.drawImage(this.canvas.keyImages[0][patternIndex[this.keyIndex]], MainCanvas.noteKeyPoints[index][0], MainCanvas.noteKeyPoints[index][1], Graphics.TOP | Graphics.LEFT);
                }
            }

            if (index != this.keyIndex) {
                if (index == 0) {
                    graphics.drawImage(this.canvas.firstKeyImages[0], MainCanvas.noteKeyPoints[index][0], MainCanvas.noteKeyPoints[index][1], Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(this.canvas.keyOffImages[0][patternIndex[index]], MainCanvas.noteKeyPoints[index][0], MainCanvas.noteKeyPoints[index][1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Black keys sit at key positions 2, 4, 7, 9 and 11 and map to noteBlackKeyPoints 0..4.
        // The selected black key is not drawn in this pass, so the lit image below, or the image
        // already drawn while playing, shows through.
        if (this.keyIndex != 2) {
            graphics.drawImage(this.canvas.blackKeyImages[0], MainCanvas.noteBlackKeyPoints[0][0], MainCanvas.noteBlackKeyPoints[0][1], Graphics.TOP | Graphics.LEFT);
        }

        if (this.keyIndex != 4) {
            graphics.drawImage(this.canvas.blackKeyImages[0], MainCanvas.noteBlackKeyPoints[1][0], MainCanvas.noteBlackKeyPoints[1][1], Graphics.TOP | Graphics.LEFT);
        }

        if (this.keyIndex != 7) {
            graphics.drawImage(this.canvas.blackKeyImages[0], MainCanvas.noteBlackKeyPoints[2][0], MainCanvas.noteBlackKeyPoints[2][1], Graphics.TOP | Graphics.LEFT);
        }

        if (this.keyIndex != 9) {
            graphics.drawImage(this.canvas.blackKeyImages[0], MainCanvas.noteBlackKeyPoints[3][0], MainCanvas.noteBlackKeyPoints[3][1], Graphics.TOP | Graphics.LEFT);
        }

        if (this.keyIndex != 11) {
            graphics.drawImage(this.canvas.blackKeyImages[0], MainCanvas.noteBlackKeyPoints[4][0], MainCanvas.noteBlackKeyPoints[4][1], Graphics.TOP | Graphics.LEFT);
        }

        if (!this.playing) {
            switch (this.keyIndex) {
                case 2:
                    graphics.drawImage(this.canvas.blackKeyLitImages[0], MainCanvas.noteBlackKeyPoints[0][0], MainCanvas.noteBlackKeyPoints[0][1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    graphics.drawImage(this.canvas.blackKeyLitImages[0], MainCanvas.noteBlackKeyPoints[1][0], MainCanvas.noteBlackKeyPoints[1][1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    graphics.drawImage(this.canvas.blackKeyLitImages[0], MainCanvas.noteBlackKeyPoints[2][0], MainCanvas.noteBlackKeyPoints[2][1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 9:
                    graphics.drawImage(this.canvas.blackKeyLitImages[0], MainCanvas.noteBlackKeyPoints[3][0], MainCanvas.noteBlackKeyPoints[3][1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 11:
                    graphics.drawImage(this.canvas.blackKeyLitImages[0], MainCanvas.noteBlackKeyPoints[4][0], MainCanvas.noteBlackKeyPoints[4][1], Graphics.TOP | Graphics.LEFT);
            }
        }

        // Every key label is drawn except the selected key's while it is playing after its flash
        // frames have run out.
        for (index = 0; index < 12; ++index) {
            if (index != this.keyIndex || !this.playing || this.flashCount != 0) {
                graphics.drawImage(this.canvas.keyLabelImages[index], UiLayout.noteLabelPoints[index][0], UiLayout.noteLabelPoints[index][1], Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /**
     * Draws the chord screen: a three-row panel 80 pixels high laid out like paintSimple's. It has
     * its own wrap start points, buttonPointsAlt[optionCount*2] going up and buttonPointsAlt[9]
     * going down.
     */
    private void paintChords(Graphics graphics) {
        graphics.setFont(UiLayout.fontSmall);
        graphics.setColor(0xFFFFFF);
        int labelWidth = 76;
        int textWidth;
        if ((textWidth = UiLayout.fontSmall.stringWidth(Labels.chordModeTitles[this.canvas.languageIndex])) > 76) {
            labelWidth = textWidth;
        }

        int panelWidth = labelWidth + 16 + 32;
        int panelX = (this.canvas.screenWidth - panelWidth) / 2;
        this.canvas.drawPanel(graphics, panelX, UiLayout.buttonPointsAlt[0][1], panelWidth, 80, true);
        int barY = 0;
        if (this.animating) {
            if (this.scrollStep < UiLayout.stepOffsets.length - 1) {
                ++this.scrollStep;
                if (this.movingUp) {
                    if (this.previousFocus != 0) {
                        barY = UiLayout.buttonPointsAlt[this.previousFocus * 2][1] - 2 * UiLayout.stepOffsets[this.scrollStep];
                    } else {
                        barY = UiLayout.buttonPointsAlt[this.optionCount * 2][1] - 2 * UiLayout.stepOffsets[this.scrollStep];
                    }
                } else if (this.previousFocus != this.optionCount - 1) {
                    barY = UiLayout.buttonPointsAlt[this.previousFocus * 2][1] + 2 * UiLayout.stepOffsets[this.scrollStep];
                } else {
                    barY = UiLayout.buttonPointsAlt[9][1] + 2 * UiLayout.stepOffsets[this.scrollStep];
                }
            } else if (this.animating) {
                this.animating = false;
                this.scrollStep = 0;
                barY = UiLayout.buttonPointsAlt[this.focus * 2][1] - 1;
            }
        } else {
            barY = UiLayout.buttonPointsAlt[this.focus * 2][1] - 1;
        }

        this.canvas.drawSelectionBar(graphics, panelX, barY, panelWidth, UiLayout.buttonPointsAlt[0][1], 80);
        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        if (this.focus == 0) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(8750469);
        }

        graphics.drawString(Labels.chordModeTitles[this.canvas.languageIndex], this.canvas.screenWidth / 2, UiLayout.buttonPointsAlt[0][1], Graphics.TOP | Graphics.HCENTER);
        long elapsed;
        if (this.playing) {
            elapsed = System.currentTimeMillis() - this.startTime;
            if (elapsed > 3000L) {
                this.stopPlayback();
            }
        }

        graphics.setColor(3355443);
        int index;
        if (this.canvas.screenState == 4) {
            // Six arrow points cover the three rows, two per row, with the same one-frame pressed
            // flag handling as paintSimple.
            for (index = 0; index < 6; ++index) {
                if (!this.canvas.arrowPressed[index] && index / 2 == this.focus) {
                    if (index % 2 == 0) {
                        graphics.drawImage(this.canvas.arrowImages[index % 2], panelX + 2, UiLayout.buttonPointsAlt[index][1], 20);
                    } else {
                        graphics.drawImage(this.canvas.arrowImages[index % 2], panelX + panelWidth - 20, UiLayout.buttonPointsAlt[index][1], 20);
                    }
                } else {
                    if (index % 2 == 0) {
                        graphics.drawImage(this.canvas.arrowPressedImages[index % 2], panelX + 2, UiLayout.buttonPointsAlt[index][1], 20);
                    } else {
                        graphics.drawImage(this.canvas.arrowPressedImages[index % 2], panelX + panelWidth - 20, UiLayout.buttonPointsAlt[index][1], 20);
                    }

                    this.canvas.arrowPressed[index] = false;
                }
            }
        } else {
            for (index = 0; index < 6; ++index) {
                if (index / 2 == this.focus) {
                    graphics.drawImage(this.canvas.arrowImages[index % 2], UiLayout.buttonPointsAlt[index][0], UiLayout.buttonPointsAlt[index][1], 20);
                } else {
                    graphics.drawImage(this.canvas.arrowPressedImages[index % 2], UiLayout.buttonPointsAlt[index][0], UiLayout.buttonPointsAlt[index][1], 20);
                }
            }
        }

        // Reloading the chord on every frame keeps keyLit, the labels and chordId in step with
        // rootIndex and chordType, without any separate update when they change.
        this.loadChord();
        if (this.focus == 1) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(8750469);
        }

        graphics.drawString(this.getChordName(), this.canvas.screenWidth >> 1, UiLayout.buttonPointsAlt[2][1], Graphics.TOP | Graphics.HCENTER);
        if (this.focus == 2) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(8750469);
        }

        graphics.drawString(this.getChordSymbol(), this.canvas.screenWidth >> 1, UiLayout.buttonPointsAlt[4][1], Graphics.TOP | Graphics.HCENTER);
        // Triads have three notes, the other chord types four.
        int remaining;
        if (this.chordType != 0 && this.chordType != 3 && this.chordType != 5 && this.chordType != 6) {
            remaining = 4;
        } else {
            remaining = 3;
        }

        this.sharpKey = false;

        int key;
        // Walking from key 23 down, remaining gives the highest lit key chordSize-1 and the lowest
        // 0. With a triad and tickCounter 1, only the lowest note shows as played, with 2 the
        // lowest two, and with 3 all three, so notes light bottom-up one per tick.
        for (key = 23; key >= 0; --key) {
            if (this.keyLit[key]) {
                --remaining;
                if (this.playing) {
                    if (this.flashCount > 0) {
                        graphics.drawImage(this.canvas.keyImages[1][patternIndex[key % 12]], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
                        --this.flashCount;
                    }

                    if (remaining < this.tickCounter) {
                        // When the preset saver recognises chordId, the preset image set replaces
                        // both the played and unplayed images.
                        if (this.presetSaver.matches(this.chordId)) {
                            graphics.drawImage(this.canvas.keyPresetImages[1][patternIndex[key % 12]], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(this.canvas.keyPlayImages[1][patternIndex[key % 12]], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (this.presetSaver.matches(this.chordId)) {
                        graphics.drawImage(this.canvas.keyPresetImages[1][patternIndex[key % 12]], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(this.canvas.keyImages[1][patternIndex[key % 12]], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
                    }
                } else if (this.presetSaver.matches(this.chordId)) {
                    graphics.drawImage(this.canvas.keyPresetImages[1][patternIndex[key % 12]], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(this.canvas.keyImages[1][patternIndex[key % 12]], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
                }
            } else if (key == 0) {
                graphics.drawImage(this.canvas.firstKeyImages[1], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(this.canvas.keyOffImages[1][patternIndex[key % 12]], this.canvas.chordKeyPoints[key][0], this.canvas.chordKeyPoints[key][1], Graphics.TOP | Graphics.LEFT);
            }
        }

        int remainingSharp;
        if (this.chordType != 0 && this.chordType != 3 && this.chordType != 5 && this.chordType != 6) {
            // chordSize is published here for the animation task, which uses it to decide whether
            // to reset tickCounter to 3 or to 4.
            this.chordSize = 4;
            remainingSharp = 4;
        } else {
            this.chordSize = 3;
            remainingSharp = 3;
        }

        // The ten black-key positions are met top-down, and each decrements sharpIndex before use,
        // so key 23 maps to chordBlackKeyPoints[9] and key 2 maps to [0].
        int sharpIndex = 10;
        for (key = 23; key >= 0; --key) {
            if (key == 2 || key == 4 || key == 7 || key == 9 || key == 11 || key == 14 || key == 16 || key == 19 || key == 21 || key == 23) {
                this.sharpKey = true;
                --sharpIndex;
            } else {
                this.sharpKey = false;
            }

            if (this.keyLit[key]) {
                --remainingSharp;
                if (this.playing) {
                    // While playing, a lit black key keeps its overlay only until the tick reaches
                    // its note; after that the overlay is skipped.
                    if (remainingSharp >= this.tickCounter && this.sharpKey) {
                        if (this.presetSaver.matches(this.chordId)) {
                            graphics.drawImage(this.canvas.blackKeyLitImages[2], MainCanvas.chordBlackKeyPoints[sharpIndex][0], MainCanvas.chordBlackKeyPoints[sharpIndex][1], Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(this.canvas.blackKeyLitImages[1], MainCanvas.chordBlackKeyPoints[sharpIndex][0], MainCanvas.chordBlackKeyPoints[sharpIndex][1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else if (this.sharpKey) {
                    if (this.presetSaver.matches(this.chordId)) {
                        graphics.drawImage(this.canvas.blackKeyLitImages[2], MainCanvas.chordBlackKeyPoints[sharpIndex][0], MainCanvas.chordBlackKeyPoints[sharpIndex][1], Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(this.canvas.blackKeyLitImages[1], MainCanvas.chordBlackKeyPoints[sharpIndex][0], MainCanvas.chordBlackKeyPoints[sharpIndex][1], Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (this.sharpKey) {
                if (this.presetSaver.matches(this.chordId)) {
                    graphics.drawImage(this.canvas.blackKeyImages[2], MainCanvas.chordBlackKeyPoints[sharpIndex][0], MainCanvas.chordBlackKeyPoints[sharpIndex][1], Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(this.canvas.blackKeyImages[1], MainCanvas.chordBlackKeyPoints[sharpIndex][0], MainCanvas.chordBlackKeyPoints[sharpIndex][1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Draws the mode's screen, then the title from entry 3 of the canvas titles, and requests
     * garbage collection every 100 frames, about 1.5 s at the 15 ms repaint rate.
     */
    public final void paint(Graphics graphics) {
        if (this.mode == 1) {
            this.paintSimple(graphics);
        } else if (this.mode == 2) {
            this.paintChords(graphics);
        }

        graphics.setFont(UiLayout.fontLarge);
        graphics.setColor(0xFFFFFF);
        graphics.drawString((String) this.canvas.titles.elementAt(3), this.canvas.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        ++this.frameCounter;
        if (this.frameCounter == 100) {
            System.gc();
            this.frameCounter = 0;
        }

    }

    /**
     * Opens the saver on the named record store and passes this keyboard to it.
     */
    public final void attachPresetSaver(PresetSaver presetSaver) {
        this.presetSaver = presetSaver;
        this.presetSaver.open(this, "MusicMate4_RMS_KeyboardPreset");
    }

    /**
     * A press hands the saver the key together with the current chordId, while a release passes
     * only the key.
     */
    public final void setPresetState(boolean pressed, int key) {
        if (pressed) {
            this.presetSaver.press(key, this.chordId);
        } else {
            this.presetSaver.release(key);
        }

    }

    /**
     * Reads the id from field 4 of the current chord and asks the saver for the matching preset,
     * returning its result.
     */
    private int applyPreset() {
        String presetText = (String) this.getChordList().elementAt(4);
        byte presetId = Byte.parseByte(presetText);
        return this.presetSaver.findPreset(presetId);
    }


    /**
     * -1 is ignored. Any other value stops current sound and animation, selects the chord with
     * decodeChord, loads its MIDI file and starts it, with playing set so paint shows it as
     * sounding.
     */
    public final void onValue(int value) {
        if (value != -1) {
            this.stopPlayback();
            this.stopAnimation();
            this.canvas.repaint();
            this.canvas.repaint();
            this.canvas.repaint();
            this.decodeChord(value);
            this.loadPlayer();
            this.startPlayback();
            this.playing = true;
        }
    }

    // Values are 1-based: seven chord variants per root.
    private void decodeChord(int value) {
        // Each root has seven variants: 0 seventh, 1 aug, 2 dim, 3 major, 4 maj7, 5 minor, 6
        // minor7. For example, value 10 becomes 9, giving root 1 and variant 2, which is dim
        // (chordType 6).
        --value;
        this.rootIndex = value / 7;
        int variant;
        if ((variant = value % 7) == 0) {
            this.chordType = 2;
        }

        if (variant == 1) {
            this.chordType = 5;
        }

        if (variant == 2) {
            this.chordType = 6;
        }

        if (variant == 3) {
            this.chordType = 0;
        }

        if (variant == 4) {
            this.chordType = 1;
        }

        if (variant == 5) {
            this.chordType = 3;
        }

        if (variant == 6) {
            this.chordType = 4;
        }

    }

    /**
     * Static accessors that the anonymous timer tasks use to reach this keyboard's private fields.
     */
    public static MainCanvas getOwner(ChordKeyboard keyboard) {
        return keyboard.canvas;
    }

    /**
     * Returns the old value of tickCounter and then increments it.
     */
    public static int nextTick(ChordKeyboard keyboard) {
        return keyboard.tickCounter++;
    }

    public static int getChordSize(ChordKeyboard keyboard) {
        return keyboard.chordSize;
    }

    /**
     * Sets tickCounter and returns the new value.
     */
    public static int setTickCounter(ChordKeyboard keyboard, int value) {
        return keyboard.tickCounter = value;
    }
}

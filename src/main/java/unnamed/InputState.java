package unnamed;

import com.sonyericsson.musicmate.MotionSensorHandler;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The motion sensor screen (the drums where the phone has no sensor API): four pads, hit by
 * tilting the phone, by the arrow keys or by simulated sensor keys, each sounding a drum.
 */
public final class InputState {

	// pads by axis: up, left, down, right
	private static final int[] drums = { 49, 38, 36, 42 };
	/**
	 * The sensitivity steps offered in the settings; cursor starts at 2, so 1100 is marked until
	 * moved.
	 */
	private static final int[] thresholds = { 700, 900, 1100, 1300, 1500 };
	private static final long litMillis = 200L;

	public boolean active;
	public boolean calibrated;
	public boolean up;
	public boolean down;
	public boolean left;
	public boolean right;

	private MainCanvas canvas;
	private MotionSensorHandler handler;
	private boolean sensing = true;
	private int cursor = 2;
	/**
	 * The time until which each pad shows lit; 0 means not lit.
	 */
	private long[] litUntil = new long[4];
	private Timer timer;

	public InputState(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/** Takes the sensor handler where the sensor API is there. */
	public final void start() {
		if (canvas.sensorAvailable && handler == null) {
			handler = MotionSensorHandler.getInstance(this, canvas);
		}
	}

	/** Starts sensing and watching for hits while the screen shows. */
	public final void resume() {
		start();
		if (sensing && handler != null) {
			handler.start();
		}
		if (timer == null) {
			timer = new Timer();
			// Polls every 20 ms for gestures. A cancelled Timer cannot be scheduled again, so
			// pause drops it and the next resume makes a new one.
			timer.schedule(new TimerTask() {
				public final void run() {
					poll();
				}
			}, 0L, 20L);
		}
	}

	public final void pause() {
		if (handler != null) {
			handler.stop();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public final void reset() {
		pause();
		for (int i = 0; i < 4; i++) {
			litUntil[i] = 0;
		}
		// Pending gestures are dropped, so none of them sounds on the next resume.
		up = down = left = right = false;
	}

	public final void release() {
		reset();
		// With the handler gone, the next start takes it again.
		handler = null;
	}

	/** Sensor input on or off; the keys keep playing. */
	public final void toggle() {
		sensing = !sensing;
		if (sensing) {
			resume();
		} else if (handler != null) {
			handler.stop();
		}
	}

	/** Leaves the settings and has the sensor calibrate again at rest. */
	public final void calibrate() {
		active = false;
		calibrated = false;
	}

	/** Moves through the sensor's sensitivity settings. */
	public final void moveCursor(boolean forward) {
		// Going backward adds length - 1 instead of subtracting 1, so the sum never drops below 0:
		// from 0 backward, (0 + 4) % 5 = 4.
		cursor = (cursor + (forward ? 1 : thresholds.length - 1)) % thresholds.length;
		// Without a handler only the cursor moves; the chosen threshold is not passed on later.
		if (handler != null) {
			handler.horizontalThreshold = thresholds[cursor];
			handler.verticalThreshold = thresholds[cursor];
		}
	}

	public final void hitPad(int pad) {
		hit(pad, 100, 0);
	}

	public final void hitPad(int pad, byte velocity, int noteShift) {
		hit(pad, velocity, noteShift);
	}

	private void hit(int axis, int velocity, int noteShift) {
		MainCanvas.midiControl.shortMidiEvent(153, drums[axis] + noteShift, velocity);
		// A hit lights its pad for 200 ms.
		litUntil[axis] = System.currentTimeMillis() + litMillis;
		canvas.repaint();
	}

	// Gestures seen by the sensor handler
	private void poll() {
		// Each flag is cleared once played, so a gesture sounds once, at the full velocity of 127.
		if (up) {
			up = false;
			hit(0, 127, 0);
		}
		if (left) {
			left = false;
			hit(1, 127, 0);
		}
		if (down) {
			down = false;
			hit(2, 127, 0);
		}
		if (right) {
			right = false;
			hit(3, 127, 0);
		}
		// Repainting on every tick also darkens a pad once its 200 ms are over.
		canvas.repaint();
	}

	public final void paint(Graphics g) {
		long now = System.currentTimeMillis();
		int width = canvas.screenWidth;
		int padWidth = UiLayout.padSize[0];
		int padHeight = UiLayout.padSize[1];
		// Pad 0 sits at the top middle, 1 at the left edge, 2 at the bottom middle and 3 at the
		// right edge; left and right share the middle row.
		int[] xs = { (width - padWidth) / 2, 0, (width - padWidth) / 2, width - padWidth };
		int[] ys = { UiLayout.padYs[0], UiLayout.padYs[1], UiLayout.padYs[2], UiLayout.padYs[1] };
		for (int i = 0; i < 4; i++) {
			Sprite pad = canvas.padSprites[i];
			pad.setFrame(now < litUntil[i] ? 1 : 0);
			pad.setPosition(xs[i], ys[i] - padHeight / 2);
			pad.paint(g);
		}
		if (handler != null) {
			// Frame 0 with sensing off, 1 while not calibrated, 2 once calibrated.
			canvas.statusSprite.setFrame(!sensing ? 0 : (calibrated ? 2 : 1));
			canvas.statusSprite.setPosition((width - canvas.statusSprite.getWidth()) / 2, UiLayout.padYs[1] - canvas.statusSprite.getHeight() / 2);
			canvas.statusSprite.paint(g);
		}
		g.setFont(UiLayout.fontSmall);
		if (active) {
			int rowHeight = 24;
			int panelY = UiLayout.padYs[0];
			// One row for the title and one per threshold: 24 * 6 + 12 = 156 pixels high.
			canvas.drawPanel(g, (width - 124) / 2, panelY, 124, rowHeight * (thresholds.length + 1) + 12, true);
			g.setColor(16777215);
			// Index 14 of the soft key labels is "Settings".
			g.drawString((String) canvas.bottomLabels.elementAt(14), width >> 1, panelY + 6, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < thresholds.length; i++) {
				int y = panelY + 6 + rowHeight * (i + 1);
				if (i == cursor) {
					g.setColor(16777215);
					g.drawImage(canvas.motionCursor, (width - 124) / 2 + 12, y + 2, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(8750469);
				}
				g.drawString("" + thresholds[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
			}
		}
		g.setFont(UiLayout.fontLarge);
		g.setColor(16777215);
		g.drawString((String) canvas.titles.elementAt(0), width >> 1, 5, Graphics.TOP | Graphics.HCENTER);
	}
}

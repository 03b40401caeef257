/*
 * Routes each player command to one of two owned components by mode: mode 0 sends it to the
 * BeatBoxPlayer and mode 1 to the Metronome. Both components are created up front with the same
 * host canvas and this controller, and mode starts at 0. toggleMode stops the active component
 * before switching, then resets the one being entered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ModeController {

	private MainCanvas host;
	private int mode;
	public BeatBoxPlayer primary;
	public Metronome secondary;

	public ModeController(MainCanvas host) {
		super();
		this.primary = new BeatBoxPlayer(host, this);
		this.secondary = new Metronome(host, this);
		this.host = host;
		this.mode = 0;
	}

	/**
	 * Any mode other than 0 reports the metronome's focus.
	 */
	public final int getFocus() {
		return this.mode == 0 ? this.primary.focus : this.secondary.focus;
	}

	public final void release() {
		if (this.mode == 0) {
			this.primary.shutdown();
		} else if (this.mode == 1) {
			this.secondary.release();
		}

	}

	public final void reset() {
		if (this.mode == 0) {
			this.primary.resetToBrowse();
		} else if (this.mode == 1) {
			this.secondary.reset();
		}

	}

	public final void startTimer() {
		if (this.mode == 0) {
			this.primary.startRepaintTimer();
		} else if (this.mode == 1) {
			this.secondary.startTimer();
		}

	}

	public final void stopTimer() {
		if (this.mode == 0) {
			this.primary.stopRepaintTimer();
		} else if (this.mode == 1) {
			this.secondary.stopTimer();
		}

	}

	public final void changeValue(boolean forward) {
		if (this.mode == 0) {
			this.primary.navigate(forward);
		} else if (this.mode == 1) {
			this.secondary.adjustSelected(forward);
		}

	}

	public final void moveFocus(boolean up) {
		if (this.mode == 0) {
			this.primary.scrollFocus(up);
		} else if (this.mode == 1) {
			this.secondary.moveSelection(up);
		}

	}

	/**
	 * Reports false for any mode other than 0 or 1.
	 */
	public final boolean isPlaying() {
		return this.mode == 0 ? this.primary.isPlaying() : (this.mode == 1 ? this.secondary.playing : false);
	}

	public final void stop() {
		if (this.mode == 0) {
			this.primary.stopPlayback();
		} else if (this.mode == 1) {
			this.secondary.stop();
		}

	}

	public final void play() {
		if (this.mode == 0) {
			this.primary.play();
		} else if (this.mode == 1) {
			this.secondary.start();
		}

	}

	/**
	 * Closes the beat box player whatever the current mode is.
	 */
	public final void closePlayer() {
		this.primary.closePlayer();
	}

	/**
	 * Has no effect while the metronome is active.
	 */
	public final void setScrollSuppressed(boolean suppressed) {
		if (this.mode == 0) {
			this.primary.scrollSuppressed = suppressed;
		}

	}

	public final boolean isMetronome() {
		return this.mode == 1;
	}

	public final void toggleMode() {
		this.stop();
		if (this.mode == 1) {
			this.mode = 0;
			this.primary.resetToBrowse();
		} else {
			this.mode = 1;
			// On entering the metronome, the first set arrow flag chooses its mode: index 0 gives
			// 2 and index 1 gives 1; with neither set the metronome keeps its previous mode before
			// the reset.
			if (this.host.arrowPressed[0]) {
				this.secondary.mode = 2;
			} else if (this.host.arrowPressed[1]) {
				this.secondary.mode = 1;
			}

			this.secondary.reset();
		}

	}

	public final void paint(Graphics g) {
		if (this.mode == 0) {
			this.primary.drawBeatBox(g);
		} else if (this.mode == 1) {
			this.secondary.paint(g);
		}

	}
}

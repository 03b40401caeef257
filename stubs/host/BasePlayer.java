/*
 * Shared part of the stand-ins for JSR-135 players (MicroEmulator's own players have no states and no
 * controls): the MIDP player states, listener events delivered in order on one event thread while no
 * player lock is held, end of media, loop count, and controls found by their JSR-135 name.
 */
package host;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import org.microemu.MIDletBridge;

public abstract class BasePlayer implements Player {
	private static final ExecutorService EVENT_THREAD = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "media events");
		t.setDaemon(true);
		return t;
	});

	private final String contentType;
	private final Vector listeners = new Vector();
	private Control[] controls = new Control[0];
	private int state = UNREALIZED;
	private int loopCount = 1;
	private int loopsLeft;

	protected BasePlayer(String contentType) {
		this.contentType = contentType;
	}

	protected void setControls(Control[] controls) {
		this.controls = controls;
	}

	protected abstract void doRealize() throws MediaException;

	protected abstract void doPrefetch() throws MediaException;

	protected abstract void doStart() throws MediaException;

	protected abstract void doStop();

	/** Releases what prefetch took. */
	protected abstract void doDeallocate();

	/** Whether the media stands at its end (checked before an end is reported and on start). */
	protected abstract boolean atEnd();

	protected abstract long doSetMediaTime(long micros) throws MediaException;

	protected abstract long doGetMediaTime();

	public synchronized void realize() throws MediaException {
		checkClosed();
		if (state == UNREALIZED) {
			doRealize();
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			doPrefetch();
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			if (atEnd()) {
				doSetMediaTime(0);
			}
			loopsLeft = loopCount;
			doStart();
			state = STARTED;
			post(PlayerListener.STARTED, Long.valueOf(doGetMediaTime()));
		}
	}

	public synchronized void stop() throws MediaException {
		checkClosed();
		if (state == STARTED) {
			doStop();
			state = PREFETCHED;
			post(PlayerListener.STOPPED, Long.valueOf(doGetMediaTime()));
		}
	}

	public synchronized void deallocate() {
		checkClosed();
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
				// not thrown by stop here
			}
		}
		if (state == PREFETCHED) {
			doDeallocate();
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state == CLOSED) {
			return;
		}
		deallocate();
		state = CLOSED;
		post(PlayerListener.CLOSED, null);
		synchronized (MIDletBridge.class) {
			MIDletBridge.removeMediaPlayer(this);
		}
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkClosed();
		if (state == UNREALIZED) {
			throw new IllegalStateException("unrealized");
		}
		return doSetMediaTime(Math.max(0, now));
	}

	public synchronized long getMediaTime() {
		checkClosed();
		return doGetMediaTime();
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return contentType;
	}

	public synchronized void setLoopCount(int count) {
		checkClosed();
		if (count == 0 || state == STARTED) {
			throw new IllegalArgumentException("loop count " + count + " in state " + state);
		}
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		checkClosed();
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	/** By full or short JSR-135 name ("VolumeControl"), in any state; null when not offered. */
	public Control getControl(String name) {
		String full = name.indexOf('.') < 0 ? "javax.microedition.media.control." + name : name;
		for (int i = 0; i < controls.length; i++) {
			Class[] types = controls[i].getClass().getInterfaces();
			for (int j = 0; j < types.length; j++) {
				if (types[j].getName().equals(full)) {
					return controls[i];
				}
			}
		}
		return null;
	}

	public Control[] getControls() {
		return controls.clone();
	}

	/** Called from any thread (a sequencer's or a line's) when the media may have ended. */
	protected void reachedEnd() {
		EVENT_THREAD.execute(this::ended);
	}

	private synchronized void ended() {
		if (state != STARTED || !atEnd()) {
			return;
		}
		post(PlayerListener.END_OF_MEDIA, Long.valueOf(doGetMediaTime()));
		if (loopsLeft != 1) {
			if (loopsLeft > 1) {
				loopsLeft--;
			}
			try {
				doSetMediaTime(0);
				doStart();
				return;
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		state = PREFETCHED;
	}

	/** Queues the event for the listeners registered now; they run on the event thread, in order. */
	protected void post(final String event, final Object data) {
		final Object[] targets = listeners.toArray();
		EVENT_THREAD.execute(() -> {
			for (int i = 0; i < targets.length; i++) {
				try {
					((PlayerListener) targets[i]).playerUpdate(this, event, data);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	private void checkClosed() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	/** VolumeControl of a player: level 0..100 and mute; the player reads them when it plays. */
	protected static final class Volume implements VolumeControl {
		private final BasePlayer player;
		volatile int level = 100;
		volatile boolean muted;

		Volume(BasePlayer player) {
			this.player = player;
		}

		public void setMute(boolean mute) {
			if (mute != muted) {
				muted = mute;
				changed();
			}
		}

		public boolean isMuted() {
			return muted;
		}

		public int setLevel(int newLevel) {
			newLevel = Math.max(0, Math.min(100, newLevel));
			if (newLevel != level) {
				level = newLevel;
				changed();
			}
			return level;
		}

		public int getLevel() {
			return level;
		}

		/** The gain to apply, 0 to 1. */
		float gain() {
			return muted ? 0f : level / 100f;
		}

		private void changed() {
			player.post(PlayerListener.VOLUME_CHANGED, this);
		}
	}
}

// Stand-in for a phone's JSR-256 accelerometer connection (opened from host.Accelerometer's
// "sensor:" URL). Once a listener is set it gets one x, y, z sample (milli-g) every 50 ms on its own
// thread. The samples are the lines "x y z" of the file named by the system property
// "accelerometer", read from the first line each time a listener is set; at the end of the file the
// last line repeats and lines appended later are delivered as they arrive. With no such file the
// phone lies still: (0, 0, 1000).
package host;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

final class AccelerometerConnection implements SensorConnection {
	static final int PERIOD_MS = 50;

	private static final Vector open = new Vector();

	private Feeder feeder;
	private boolean closed;

	AccelerometerConnection() {
		open.addElement(this);
	}

	static void closeAll() {
		Object[] all = open.toArray();
		for (int i = 0; i < all.length; i++) {
			((AccelerometerConnection) all[i]).close();
		}
	}

	public void setDataListener(DataListener listener, int bufferSize) {
		if (listener == null || bufferSize < 1) {
			throw new IllegalArgumentException();
		}
		Feeder old;
		Feeder started = new Feeder(listener);
		synchronized (this) {
			if (closed) {
				throw new IllegalStateException("connection closed");
			}
			old = feeder;
			feeder = started;
		}
		stop(old);
		started.start();
	}

	public void removeDataListener() {
		Feeder old;
		synchronized (this) {
			if (closed) {
				throw new IllegalStateException("connection closed");
			}
			old = feeder;
			feeder = null;
		}
		stop(old);
	}

	public void close() {
		Feeder old;
		synchronized (this) {
			closed = true;
			old = feeder;
			feeder = null;
		}
		open.removeElement(this);
		stop(old);
	}

	/** Ends a feeder; waits for it unless called from its own listener call. */
	private static void stop(Feeder f) {
		if (f == null) {
			return;
		}
		f.running = false;
		if (Thread.currentThread() != f) {
			try {
				f.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private final class Feeder extends Thread {
		private final DataListener listener;
		volatile boolean running = true;

		Feeder(DataListener listener) {
			super("accelerometer");
			setDaemon(true);
			this.listener = listener;
		}

		public void run() {
			int[] xyz = { 0, 0, 1000 };
			Samples samples = new Samples(System.getProperty("accelerometer"));
			long next = System.currentTimeMillis();
			try {
				while (running) {
					samples.next(xyz);
					Data[] data = { new Sample(xyz[0]), new Sample(xyz[1]), new Sample(xyz[2]) };
					try {
						listener.dataReceived(AccelerometerConnection.this, data, false);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					next += PERIOD_MS;
					long wait = next - System.currentTimeMillis();
					if (wait > 0) {
						sleep(wait);
					} else {
						next = System.currentTimeMillis();
					}
				}
			} catch (InterruptedException e) {
				// ends the feed
			} finally {
				samples.close();
			}
		}
	}

	private static final class Sample implements Data {
		private final int[] values;

		Sample(int value) {
			values = new int[] { value };
		}

		public int[] getIntValues() {
			return values;
		}
	}

	/** Reads the sample file line by line, following what is appended to it. */
	private static final class Samples {
		private final String path;
		private RandomAccessFile in;
		private long pos;
		private final StringBuffer pending = new StringBuffer();

		Samples(String path) {
			this.path = path;
		}

		/** Puts the next line's values into xyz when one has arrived; leaves xyz alone otherwise. */
		void next(int[] xyz) {
			if (path == null) {
				return;
			}
			try {
				if (in == null) {
					File file = new File(path);
					if (!file.isFile()) {
						return;
					}
					in = new RandomAccessFile(file, "r");
				}
				if (in.length() < pos) {
					// the file was rewritten: start again from its first line
					pos = 0;
					pending.setLength(0);
				}
				int got = readMore();
				String line;
				while ((line = takeLine(got == 0)) != null) {
					if (parse(line, xyz)) {
						return;
					}
				}
			} catch (IOException e) {
				System.err.println("accelerometer: " + path + ": " + e);
				close();
			}
		}

		private int readMore() throws IOException {
			byte[] buffer = new byte[(int) Math.min(4096, in.length() - pos)];
			in.seek(pos);
			int got = in.read(buffer);
			if (got <= 0) {
				return 0;
			}
			pos += got;
			for (int i = 0; i < got; i++) {
				pending.append((char) (buffer[i] & 0xff));
			}
			return got;
		}

		/** A whole line, or the unterminated rest once nothing more has come for a sample period. */
		private String takeLine(boolean quiet) {
			for (int i = 0; i < pending.length(); i++) {
				if (pending.charAt(i) == '\n') {
					String line = pending.substring(0, i);
					pending.delete(0, i + 1);
					return line;
				}
			}
			if (quiet && pending.length() > 0) {
				String line = pending.toString();
				pending.setLength(0);
				return line;
			}
			return null;
		}

		private static boolean parse(String line, int[] xyz) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				return false;
			}
			StringTokenizer tokens = new StringTokenizer(line, " \t,;");
			try {
				if (tokens.countTokens() == 3) {
					int x = Integer.parseInt(tokens.nextToken());
					int y = Integer.parseInt(tokens.nextToken());
					int z = Integer.parseInt(tokens.nextToken());
					xyz[0] = x;
					xyz[1] = y;
					xyz[2] = z;
					return true;
				}
			} catch (NumberFormatException e) {
				// reported below
			}
			System.err.println("accelerometer: skipping line \"" + line + "\" (want: x y z)");
			return false;
		}

		void close() {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// nothing to do
			}
			in = null;
		}
	}
}

/*
 * Stand-in for a JSR-135 player of sampled audio (MP3 "audio/mpeg", also WAV), which MicroEmulator
 * lacks in a usable form (its player has no states and no controls): decodes with Java Sound (MP3
 * through the mp3spi provider) to 16-bit stereo PCM at 44.1 kHz. One output line, opened once and fed
 * all the time by one thread, mixes the started players (lines opened per sound started late and lost
 * sound on a sound server here; with no line it keeps time silently); the media time is the position
 * mixed, VolumeControl scales the samples.
 */
package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class SampledPlayer extends BasePlayer {
	private static final AudioFormat OUT = new AudioFormat(44100, 16, 2, true, false);
	private static final int CHUNK = 441; // frames mixed at a time, 10 ms
	/** The started players; also the lock for every player's position. */
	private static final Vector VOICES = new Vector();
	private static volatile SourceDataLine line;
	private static Thread mixer;

	private final byte[] data;
	private final Volume volume = new Volume(this);
	private short[] samples; // interleaved left, right
	private int frame;

	public SampledPlayer(byte[] data, String type) {
		super(type != null ? type : "audio/mpeg");
		this.data = data;
		setControls(new Control[] {volume});
	}

	protected void doRealize() throws MediaException {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(SampledPlayer.class.getClassLoader()); // to find the MP3 provider
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			AudioFormat source = in.getFormat();
			in = AudioSystem.getAudioInputStream(new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false), in);
			in = AudioSystem.getAudioInputStream(OUT, in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			byte[] pcm = out.toByteArray();
			samples = new short[pcm.length / 4 * 2];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = (short) (pcm[2 * i] & 0xFF | pcm[2 * i + 1] << 8);
			}
		} catch (Exception e) {
			throw new MediaException("cannot decode audio: " + e);
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	protected void doPrefetch() {
		synchronized (SampledPlayer.class) {
			if (line == null) {
				try {
					SourceDataLine l = AudioSystem.getSourceDataLine(OUT);
					l.open(OUT, CHUNK * 4 * 10);
					l.start();
					line = l;
				} catch (Exception e) {
					System.err.println("no audio line, playing silently: " + e);
				}
			}
			if (mixer == null) {
				mixer = new Thread(SampledPlayer::mix, "audio mixer");
				mixer.setDaemon(true);
				mixer.start();
			}
		}
	}

	private static void mix() {
		int[] sum = new int[CHUNK * 2];
		byte[] bytes = new byte[CHUNK * 4];
		long next = System.currentTimeMillis();
		while (true) {
			Arrays.fill(sum, 0);
			synchronized (VOICES) {
				for (int v = VOICES.size() - 1; v >= 0; v--) {
					SampledPlayer p = (SampledPlayer) VOICES.elementAt(v);
					float gain = p.volume.gain();
					int n = Math.min(CHUNK, p.samples.length / 2 - p.frame);
					for (int i = 0; i < 2 * n; i++) {
						sum[i] += (int) (p.samples[2 * p.frame + i] * gain);
					}
					p.frame += n;
					if (p.frame * 2 >= p.samples.length) {
						VOICES.removeElementAt(v);
						p.reachedEnd();
					}
				}
			}
			for (int i = 0; i < sum.length; i++) {
				int s = Math.max(-32768, Math.min(32767, sum[i]));
				bytes[2 * i] = (byte) s;
				bytes[2 * i + 1] = (byte) (s >> 8);
			}
			SourceDataLine out = line;
			if (out != null) {
				out.write(bytes, 0, bytes.length);
			} else {
				next += 10; // no line: keep time with the clock
				try {
					Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	protected void doStart() {
		VOICES.addElement(this);
	}

	protected void doStop() {
		VOICES.removeElement(this);
	}

	protected void doDeallocate() {
		VOICES.removeElement(this);
	}

	protected boolean atEnd() {
		synchronized (VOICES) {
			return frame * 2 >= samples.length;
		}
	}

	protected long doSetMediaTime(long micros) {
		synchronized (VOICES) {
			frame = (int) Math.min(samples.length / 2, micros * 441 / 10000);
		}
		return doGetMediaTime();
	}

	protected long doGetMediaTime() {
		synchronized (VOICES) {
			return frame * 10000L / 441;
		}
	}

	public long getDuration() {
		return samples == null ? TIME_UNKNOWN : samples.length / 2 * 10000L / 441;
	}
}

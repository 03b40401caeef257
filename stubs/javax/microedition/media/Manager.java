/*
 * Stand-in for JSR-135's javax.microedition.media.Manager, taking the place of MicroEmulator's own
 * (whose createPlayer(String) returns null and whose players have no controls and no states).
 * "device://midi" gives a host.MidiDevicePlayer (MIDIControl on the JDK synthesizer), MIDI data a
 * host.SequencePlayer (JDK sequencer), anything else (MP3, WAV) a host.SampledPlayer (Java Sound Clip).
 */
package javax.microedition.media;

import host.MidiDevicePlayer;
import host.SampledPlayer;
import host.SequencePlayer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;

public final class Manager {
	private Manager() {
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		if (locator.equals("device://midi")) {
			return register(new MidiDevicePlayer());
		}
		throw new MediaException("no player for " + locator);
	}

	/** The data is read at once; MIDI when the type says so or the data starts with "MThd". */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = stream.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		byte[] data = out.toByteArray();
		boolean midi = type != null ? type.toLowerCase().indexOf("mid") >= 0
				: data.length > 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd';
		return register(midi ? (Player) new SequencePlayer(data) : new SampledPlayer(data, type));
	}

	/** MicroEmulator closes the players it knows when the MIDlet is destroyed; the players unregister on close. */
	private static Player register(Player player) {
		synchronized (MIDletBridge.class) {
			MIDletBridge.addMediaPlayer(player);
		}
		return player;
	}
}

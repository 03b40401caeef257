/*
 * Stand-in for JSR-135's "device://midi" player with its MIDIControl, which MicroEmulator lacks:
 * short MIDI events go to the JDK's synthesizer (one shared synthesizer, opened once, also used by
 * SequencePlayer; with no sound device the player works silently). Every event sent through a
 * MIDIControl is recorded in EVENTS for tests.
 */
package host;

import java.util.Vector;
import javax.microedition.media.Control;
import javax.microedition.media.control.MIDIControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

public final class MidiDevicePlayer extends BasePlayer {
	/** Every short MIDI event sent through a device://midi MIDIControl, as int[] {type, data1, data2}, oldest first; sent while the player is open, recorded even when no synthesizer could be opened. */
	public static final Vector EVENTS = new Vector();

	private static Synthesizer synthesizer;
	private static Receiver synthesizerInput;

	public MidiDevicePlayer() {
		super("audio/midi");
		setControls(new Control[] {new Midi()});
	}

	/** The shared synthesizer's input, opening the synthesizer on first use; null (players stay silent) when it cannot open. */
	static synchronized Receiver openSynthesizer() {
		if (synthesizerInput == null) {
			try {
				if (synthesizer == null) {
					synthesizer = MidiSystem.getSynthesizer();
				}
				synthesizer.open();
				synthesizerInput = synthesizer.getReceiver();
			} catch (Exception e) {
				System.err.println("MIDI synthesizer unavailable, playing silently: " + e);
			}
		}
		return synthesizerInput;
	}

	private static synchronized Receiver synthesizerIfOpen() {
		return synthesizerInput;
	}

	protected void doRealize() {
	}

	protected void doPrefetch() {
		openSynthesizer();
	}

	protected void doStart() {
	}

	protected void doStop() {
	}

	protected void doDeallocate() {
	}

	protected boolean atEnd() {
		return false;
	}

	protected long doSetMediaTime(long micros) {
		return 0;
	}

	protected long doGetMediaTime() {
		return TIME_UNKNOWN;
	}

	private final class Midi implements MIDIControl {
		public void shortMidiEvent(int type, int data1, int data2) {
			if (type < 0x80 || type == 0xF0 || type == 0xF7) {
				throw new IllegalArgumentException("type " + type);
			}
			ShortMessage message = new ShortMessage();
			try {
				message.setMessage(type, data1, data2);
			} catch (InvalidMidiDataException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			if (getState() == CLOSED) {
				return;
			}
			EVENTS.addElement(new int[] {type, data1, data2});
			Receiver out = synthesizerIfOpen();
			if (out != null) {
				out.send(message, -1);
			}
		}

		public void setProgram(int channel, int bank, int program) {
			if (bank != -1) {
				shortMidiEvent(0xB0 | channel, 0, (bank >> 7) & 0x7F);
				shortMidiEvent(0xB0 | channel, 32, bank & 0x7F);
			}
			shortMidiEvent(0xC0 | channel, program, 0);
		}
	}
}

/*
 * Stand-in for a JSR-135 player of MIDI files ("audio/midi"), which MicroEmulator lacks in a usable
 * form (no states, no controls): the JDK's sequencer drives the synthesizer shared with
 * MidiDevicePlayer (silently, in time, when there is no sound device). Offers VolumeControl (scales
 * note velocities) and TempoControl (a tempo factor relative to the file's own tempo, so it also holds
 * after the file's tempo event at tick 0).
 */
package host;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.TempoControl;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public final class SequencePlayer extends BasePlayer implements TempoControl {
	private final byte[] data;
	private final Volume volume = new Volume(this);
	private Sequence sequence;
	private Sequencer sequencer;
	/** The file's first tempo in milli-BPM (120 BPM when it sets none) and the one asked for. */
	private int fileTempo = 120000;
	private int tempo;

	public SequencePlayer(byte[] data) {
		super("audio/midi");
		this.data = data;
		setControls(new Control[] {volume, this});
	}

	protected void doRealize() throws MediaException {
		try {
			sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new MediaException("not a MIDI file: " + e);
		}
		long firstTick = Long.MAX_VALUE;
		Track[] tracks = sequence.getTracks();
		for (int i = 0; i < tracks.length; i++) {
			for (int j = 0; j < tracks[i].size(); j++) {
				MidiMessage m = tracks[i].get(j).getMessage();
				long tick = tracks[i].get(j).getTick();
				if (m instanceof MetaMessage && ((MetaMessage) m).getType() == 0x51 && tick < firstTick) {
					byte[] b = ((MetaMessage) m).getData();
					int microsPerBeat = (b[0] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[2] & 0xFF);
					fileTempo = (int) (60000000000L / microsPerBeat);
					firstTick = tick;
				}
			}
		}
		if (tempo == 0) {
			tempo = fileTempo;
		}
	}

	protected void doPrefetch() throws MediaException {
		final Receiver synthesizer = MidiDevicePlayer.openSynthesizer();
		try {
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
			sequencer.getTransmitter().setReceiver(new Receiver() {
				public void send(MidiMessage message, long time) {
					if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() == ShortMessage.NOTE_ON) {
						ShortMessage m = (ShortMessage) message;
						try {
							message = new ShortMessage(m.getStatus(), m.getData1(), Math.round(m.getData2() * volume.gain()));
						} catch (Exception e) {
							return;
						}
					}
					if (synthesizer != null) {
						synthesizer.send(message, -1);
					}
				}

				public void close() {
				}
			});
			sequencer.setSequence(sequence);
			sequencer.addMetaEventListener(meta -> {
				if (meta.getType() == 0x2F) {
					reachedEnd();
				}
			});
			sequencer.setTempoFactor((float) tempo / fileTempo);
		} catch (Exception e) {
			doDeallocate();
			throw new MediaException("no MIDI sequencer: " + e);
		}
	}

	protected void doStart() {
		sequencer.start();
	}

	protected void doStop() {
		sequencer.stop();
	}

	protected void doDeallocate() {
		if (sequencer != null) {
			sequencer.close();
			sequencer = null;
		}
	}

	protected boolean atEnd() {
		return sequencer != null && sequencer.getTickPosition() >= sequencer.getTickLength();
	}

	protected long doSetMediaTime(long micros) {
		if (sequencer == null) {
			return 0;
		}
		sequencer.setMicrosecondPosition(Math.min(micros, sequencer.getMicrosecondLength()));
		return sequencer.getMicrosecondPosition();
	}

	protected long doGetMediaTime() {
		return sequencer == null ? 0 : sequencer.getMicrosecondPosition();
	}

	public synchronized long getDuration() {
		return sequence == null ? TIME_UNKNOWN : sequence.getMicrosecondLength();
	}

	public synchronized int setTempo(int millitempo) {
		tempo = Math.max(10000, Math.min(300000, millitempo));
		if (sequencer != null) {
			sequencer.setTempoFactor((float) tempo / fileTempo);
		}
		return tempo;
	}

	public synchronized int getTempo() {
		return tempo == 0 ? fileTempo : tempo;
	}
}

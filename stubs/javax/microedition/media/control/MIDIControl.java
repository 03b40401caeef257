/*
 * Stand-in for JSR-135's javax.microedition.media.control.MIDIControl, which MicroEmulator lacks;
 * only the members MusicMate calls. Implemented by host.MidiDevicePlayer ("device://midi").
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
	/** Sends one short MIDI message (status byte 0x80..0xFF, two data bytes 0..127) to the device. */
	void shortMidiEvent(int type, int data1, int data2);

	/** Program change on a channel (0..15); bank -1 keeps the default bank. */
	void setProgram(int channel, int bank, int program);
}

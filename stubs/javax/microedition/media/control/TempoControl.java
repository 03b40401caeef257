/*
 * Stand-in for JSR-135's javax.microedition.media.control.TempoControl, which MicroEmulator lacks;
 * only what MusicMate and its tests use. Implemented by host.SequencePlayer (MIDI files).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface TempoControl extends Control {
	/** Sets the tempo in milli-beats per minute (120 BPM = 120000); returns the tempo now in force. */
	int setTempo(int millitempo);

	/** The tempo in force, in milli-beats per minute. */
	int getTempo();
}

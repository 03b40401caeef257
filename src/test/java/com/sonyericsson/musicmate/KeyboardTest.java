/*
 * Opens the keyboard (module 3) before each test. One test switches to mode 1 and checks that
 * digit key 4 sends one MIDI note-on (status 144, note 75) and marks key index 3. The other plays
 * a C maj7 chord through a Player and checks that keys 2, 6, 9 and 13 light. It then stores the
 * chord on key 2 and recalls its root and type after both have been changed.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The keyboard plays single notes on the MIDI device and chords from their MIDI files. */
public class KeyboardTest {
	private Phone phone;

	@Before
	public void openTheKeyboard() throws Exception {
		phone = fresh(true);
		phone.open(3);
	}

	@Test
	public void digitKeysPlayAndLightSingleNotes() throws Exception {
		phone.press(LEFT);
		assertEquals(1, phone.get("keyboardScreen.mode"));
		int before = sent(144, 75);
		phone.press('4');
		assertEquals(before + 1, sent(144, 75));
		assertEquals(3, phone.get("keyboardScreen.keyIndex"));
		assertEquals(true, phone.get("keyboardScreen.playing"));
	}

	@Test
	public void aChordPlaysWithItsNotesLitAndComesBackAsAPreset() throws Exception {
		phone.press(DOWN); // the root row
		phone.press(RIGHT); // C
		phone.press(DOWN); // the chord type row
		phone.press(RIGHT); // maj7
		phone.press(SELECT);
		waitUntil("the chord", () -> ((Player) phone.get("keyboardScreen.player")).getState() == Player.STARTED);
		boolean[] lit = (boolean[]) phone.get("keyboardScreen.keyLit");
		for (int key : new int[] { 2, 6, 9, 13 }) {
			// keyLit is zero-based, so key numbers 2, 6, 9 and 13 map to indices 1, 5, 8 and 12.
			assertTrue("key " + key + " lit", lit[key - 1]);
		}
		phone.press(SELECT);
		phone.hold('2', 1300);
		phone.presetSaverIdle();
		phone.press(LEFT);
		phone.press(UP);
		phone.press(LEFT); // B
		phone.press('2');
		// The recall restores rootIndex 1 and chordType 1, the C and maj7 chosen before storing,
		// overriding the B picked just before.
		assertEquals(1, phone.get("keyboardScreen.rootIndex"));
		assertEquals(1, phone.get("keyboardScreen.chordType"));
		waitUntil("the recalled chord", () -> ((Player) phone.get("keyboardScreen.player")).getState() == Player.STARTED);
	}
}

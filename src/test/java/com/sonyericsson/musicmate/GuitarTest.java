/*
 * Opens the guitar (module 2) on a fresh phone before each test. It checks that a strum starts a
 * Player playing audio/mpeg. Digit keys act as preset slots: holding one for 1300 ms stores the
 * current chord, a 700 ms hold neither stores nor recalls, and a tap recalls the stored chord,
 * with its chord type, even after a restart.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;


import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The guitar draws and strums the chord; digit keys store and recall presets. */
public class GuitarTest {
	private Phone phone;

	@Before
	public void openTheGuitar() throws Exception {
		phone = fresh(true);
		phone.open(2);
	}

	private void strummed() throws Exception {
		// The player can be null before the first strum, so it is checked for null before its
		// state is read.
		waitUntil("the strum", () -> phone.get("guitarScreen.player") != null
				&& ((Player) phone.get("guitarScreen.player")).getState() == Player.STARTED);
		assertEquals("audio/mpeg", ((Player) phone.get("guitarScreen.player")).getContentType());
	}

	@Test
	public void aChordIsStrummedAndItsPresetRecalledAfterARestart() throws Exception {
		phone.press(DOWN); // the chord row
		phone.press(RIGHT);
		assertEquals("C#", phone.get("guitarScreen.chordName"));
		phone.press(SELECT);
		strummed();
		assertEquals(true, phone.get("guitarScreen.strumming"));
		phone.hold('2', 1300);
		// Every store is followed by presetSaverIdle before the next key press.
		phone.presetSaverIdle();
		phone.press(RIGHT);
		assertEquals("D", phone.get("guitarScreen.chordName"));
		phone.press('2');
		assertEquals("C#", phone.get("guitarScreen.chordName"));
		strummed();

		phone.press(BACK);
		phone.exit();
		phone = start(true).mainMenu();
		phone.open(2);
		phone.press('2');
		assertEquals("C#", phone.get("guitarScreen.chordName"));
		strummed();
	}

	@Test
	public void aPresetIsStoredAfterOneSecondAndRecalledByATapWithItsChordType() throws Exception {
		phone.press(DOWN);
		phone.press(DOWN); // the chord type row
		phone.press(RIGHT);
		assertEquals(1, phone.get("guitarScreen.chordType")); // maj7
		phone.hold('4', 700); // too long for a tap, too short to store
		// Slot 4 still holds -1, the value of an empty slot.
		assertEquals((byte) -1, ((byte[]) phone.get("presetSaver.presets"))[4]);
		assertEquals(1, phone.get("guitarScreen.chordType"));
		phone.hold('4', 1300);
		// A stored slot holds the chord's id as a byte.
		assertEquals(phone.get("guitarScreen.chordId"), ((byte[]) phone.get("presetSaver.presets"))[4]);
		phone.presetSaverIdle();
		phone.press(RIGHT);
		assertEquals(2, phone.get("guitarScreen.chordType"));
		phone.press('4');
		assertEquals(1, phone.get("guitarScreen.chordType"));
	}
}

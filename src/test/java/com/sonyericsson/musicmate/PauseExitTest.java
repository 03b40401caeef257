/*
 * Drives one fresh start of the MIDlet in the headless emulator through the motion sensor module
 * and then the BeatBox, and checks what pausing and exiting release. Pausing must close the beat
 * player that is playing. Exiting must clear the program's MIDI player and sensor connection and
 * end its backlight thread. All program state is read by reflection through Phone's helpers, and
 * each step polls until the program's own threads have caught up.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Hiding the canvas stops what plays; exit closes the players, the sensor and the backlight thread. */
public class PauseExitTest {

	@Test
	public void hidingStopsThePlayingAndExitClosesEverything() throws Exception {
		Phone phone = fresh(true);
		phone.open(0);
		// The handler class is loaded through this start's class loader, so its static _this is
		// the instance of this run and not one left over from an earlier test.
		Object handler = get(phone.cls("com.sonyericsson.musicmate.MotionSensorHandler"), "_this");
		waitUntil("the sensor", () -> get(handler, "sensorConn") != null);
		phone.press(BACK);
		phone.open(1);
		phone.press(SELECT);
		Player beat = (Player) waitFor("the beat", () -> phone.get("beatboxScreen.primary.player"));
		waitUntil("the beat playing", () -> beat.getState() == Player.STARTED);

		// The pause is sent directly through the emulator's MIDlet access. The player must then be
		// CLOSED, not just stopped.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(Player.CLOSED, beat.getState());

		phone.press(BACK);
		// The thread is fetched before exit so that it can still be joined after the MIDlet is
		// destroyed.
		Thread backlight = (Thread) get(phone.midlet.getClass(), "_backlight");
		phone.exit();
		assertNull(get(phone.cls("unnamed.MainCanvas"), "midiPlayer"));
		assertNull(get(handler, "sensorConn"));
		backlight.join(10000); // it may be sleeping between two flashes
		assertEquals(false, backlight.isAlive());
	}
}

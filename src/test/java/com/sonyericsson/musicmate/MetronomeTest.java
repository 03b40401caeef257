/*
 * Opens the BeatBox and presses RIGHT on its type row to switch to the metronome before each test.
 * Clicks are counted as MIDI note-ons with status 144 on notes 77 and 72 summed, so the counts
 * include both click notes. The tests check the click rate against the bpm, silence after
 * stopping, the bpm and subdivision limits, and a quick stop and restart.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/** The metronome, switched on from the BeatBox's type row, clicks on the MIDI device. */
public class MetronomeTest {
	private Phone phone;

	@Before
	public void openTheMetronome() throws Exception {
		phone = fresh(true);
		phone.open(1);
		phone.press(RIGHT);
		assertEquals(true, call(phone.get("beatboxScreen"), "isMetronome"));
	}

	@Test
	public void itClicksAtTheChosenBpmUntilStopped() throws Exception {
		phone.press(DOWN);
		// Sixty presses overshoot, so the bpm settles at its 160 maximum.
		phone.repeat(RIGHT, 60); // 160 bpm
		assertEquals(160, phone.get("beatboxScreen.secondary.bpm"));
		int before = sent(144, 77) + sent(144, 72);
		phone.press(SELECT);
		assertEquals(true, phone.get("beatboxScreen.secondary.playing"));
		Thread.sleep(3000);
		int clicks = sent(144, 77) + sent(144, 72) - before;
		// At 160 bpm a click falls every 375 ms, so 3 s holds eight; the range of 7 to 9 allows
		// for where the window starts and ends.
		assertTrue(clicks + " clicks in 3 s at 160 bpm", clicks >= 7 && clicks <= 9);
		phone.press(SELECT);
		waitUntil("the metronome stopped", () -> phone.get("beatboxScreen.secondary.stopped").equals(true));
		int after = sent(144, 77) + sent(144, 72);
		// 600 ms is longer than one beat at 160 bpm, so an unchanged count shows the stop took
		// effect.
		Thread.sleep(600);
		assertEquals(after, sent(144, 77) + sent(144, 72));
	}

	@Test
	public void bpmStaysBetween80And160AndSubdivisionBetween2And4() throws Exception {
		phone.press(DOWN);
		phone.repeat(LEFT, 60);
		assertEquals(80, phone.get("beatboxScreen.secondary.bpm"));
		phone.press(DOWN);
		phone.repeat(LEFT, 3);
		assertEquals(2, phone.get("beatboxScreen.secondary.subdivision"));
		phone.repeat(RIGHT, 3);
		assertEquals(4, phone.get("beatboxScreen.secondary.subdivision"));
	}

	@Test
	public void aRestartWithinOneBeatClicksOnce() throws Exception {
		Object beatbox = phone.get("beatboxScreen");
		call(beatbox, "play");
		Thread.sleep(100);
		call(beatbox, "stop");
		call(beatbox, "play");
		Thread.sleep(200);
		int before = sent(144, 77) + sent(144, 72);
		Thread.sleep(3000);
		int clicks = sent(144, 77) + sent(144, 72) - before;
		call(beatbox, "stop");
		// At 120 bpm, 500 ms a beat, 3 s gives about six clicks. A play restarted 100 ms after a
		// stop must run a single click stream, since a second one would roughly double the count.
		assertTrue(clicks + " clicks in 3 s at 120 bpm", clicks >= 5 && clicks <= 7);
	}
}

/*
 * Drives the BeatBox on a phone that is opened fresh on module 1 before each test, pressing keys
 * and reading program state through dotted paths such as beatboxScreen.primary.tempo. The tests
 * check the beat and tempo rows and the tempo limits. They check that a started Player's
 * TempoControl matches the chosen tempo, that the tick count advances while the beat plays, and
 * that a new player takes over when the beat loops. They also check that the backlight state
 * follows playback, and how the beat list behaves when its index file is gone.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.TempoControl;

import org.junit.Before;
import org.junit.Test;

/** The BeatBox loops a beat at the chosen tempo; the backlight is kept on while it plays. */
public class BeatBoxTest {
	private Phone phone;

	@Before
	public void openTheBeatBox() throws Exception {
		phone = fresh(true);
		phone.open(1);
	}

	@Test
	public void aBeatLoopsAtTheChosenTempoWithTheBarsMoving() throws Exception {
		phone.press(DOWN); // the beat row
		phone.press(RIGHT);
		assertEquals("2.mid", call(phone.get("beatboxScreen.primary"), "getCurrentFileName"));
		assertEquals(140, phone.get("beatboxScreen.primary.tempo"));
		phone.press(DOWN); // the tempo row
		phone.press(RIGHT);
		assertEquals(150, phone.get("beatboxScreen.primary.tempo"));
		phone.press(SELECT);
		Player first = (Player) waitFor("the beat", () -> phone.get("beatboxScreen.primary.player"));
		waitUntil("the beat playing", () -> first.getState() == Player.STARTED);
		// TempoControl reports tempo in milli-beats per minute, so the 150 bpm chosen above reads
		// as 150000.
		assertEquals(150000, ((TempoControl) first.getControl("TempoControl")).getTempo());
		Set<Object> bars = new HashSet<>();
		// Twenty samples 20 ms apart span about 400 ms; more than two distinct tick counts shows
		// the bars advancing steadily rather than changing once.
		for (int i = 0; i < 20; i++) {
			bars.add(phone.get("beatboxScreen.primary.tickCount"));
			Thread.sleep(20);
		}
		assertTrue("the bars move", bars.size() > 2);
		// A different Player object in the STARTED state shows that the loop started a fresh
		// player instead of reusing the first one.
		waitUntil("the beat looping", () -> phone.get("beatboxScreen.primary.player") != first
				&& ((Player) phone.get("beatboxScreen.primary.player")).getState() == Player.STARTED);
		phone.press(SELECT);
		assertEquals(false, call(phone.get("beatboxScreen"), "isPlaying"));
	}

	@Test
	public void theTempoStaysBetween80And280() throws Exception {
		phone.press(DOWN);
		phone.press(DOWN);
		// Thirty presses overshoot the range in each direction, so the values checked are the
		// clamps at 280 and 80.
		phone.repeat(RIGHT, 30);
		assertEquals(280, phone.get("beatboxScreen.primary.tempo"));
		phone.repeat(LEFT, 30);
		assertEquals(80, phone.get("beatboxScreen.primary.tempo"));
	}

	@Test
	public void theBacklightIsKeptOnWhileABeatPlays() throws Exception {
		Object backlight = get(phone.midlet.getClass(), "_backlight");
		phone.press(SELECT);
		// While a beat plays, the backlight's state equals its flashState; stopping must return it
		// to idleState.
		waitUntil("the backlight kept on", () -> get(backlight, "state").equals(get(backlight, "flashState")));
		phone.press(SELECT);
		assertEquals(get(backlight, "idleState"), get(backlight, "state"));
	}

	@Test
	public void anUnreadableBeatsIndexKeepsTheBeatsAndATypeWithNoneInstalledStillDraws() throws Exception {
		Object player = phone.get("beatboxScreen.primary");
		// With beats.txt deleted from the card, loadBeatFile must still leave four rock beats. The
		// parse that follows gives rock a single beat with flag 0, so drawing runs with no rock
		// beat installed.
		assertTrue(new File(CARD, "module_beatbox/beats/data/beats.txt").delete());
		call(player, "loadBeatFile");
		assertEquals(4, ((Vector<?>) get(player, "rockBeats")).size());
		call(player, "parseBeats", "<type>rock\n<beat>0;beat3;100;3.mid;</beat>\n</type>\n");
		call(player, "drawBeatBox", Image.createImage(240, 320).getGraphics());
	}
}

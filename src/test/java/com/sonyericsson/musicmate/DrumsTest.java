/*
 * Drives the motion sensor screen (module 0) with accelerometer samples written to a temporary
 * file. The file's path goes into the accelerometer system property before the phone starts. Each
 * line holds three values, and STILL is the phone at rest. Pads are checked by counting MIDI
 * note-ons on status 153 with sent, using notes 49, 38, 36 and 42 for pads 0 to 3, and through
 * litUntil, a per-pad time in milliseconds. The tests cover key and tilt hits, calibration at
 * rest, tilts without a swing back, and shaking before calibration.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The motion sensor screen's pads sound and light from keys and from tilting the phone. */
public class DrumsTest {
	private static final String STILL = "0 0 1000";

	private Phone openWithSamples(String... lines) throws Exception {
		File samples = File.createTempFile("accelerometer", ".txt");
		Files.write(samples.toPath(), java.util.Arrays.asList(lines));
		// Set before fresh(true) so the phone started next picks up this sample file.
		System.setProperty("accelerometer", samples.getPath());
		Phone phone = fresh(true);
		phone.open(0);
		return phone;
	}

	private static List<String> repeated(String line, int times) {
		return Collections.nCopies(times, line);
	}

	/**
	 * Flattens the parts in order into one array for openWithSamples; any element that is not a
	 * String fails the cast.
	 */
	private static String[] lines(List<?>... parts) {
		List<String> all = new ArrayList<>();
		for (List<?> part : parts) {
			for (Object line : part) {
				all.add((String) line);
			}
		}
		return all.toArray(new String[0]);
	}

	private boolean lit(Phone phone, int pad) throws Exception {
		// A pad counts as lit while its litUntil entry still lies in the future.
		return ((long[]) phone.get("motionScreen.litUntil"))[pad] > System.currentTimeMillis();
	}

	@Test
	public void keysAndATiltSoundAndLightThePads() throws Exception {
		// Thirty still samples come before the single tilt, because a later test shows no tilt
		// counts before the phone lies still.
		Phone phone = openWithSamples(lines(repeated(STILL, 30), java.util.Arrays.asList("-1200 0 1000"), repeated(STILL, 5)));
		int crash = sent(153, 49), snare = sent(153, 38), hihat = sent(153, 42);
		phone.press(UP);
		assertEquals(crash + 1, sent(153, 49));
		phone.press('4'); // a simulated sensor key
		assertEquals(snare + 1, sent(153, 38));
		assertTrue(lit(phone, 1));
		waitUntil("the tilt to the right", () -> sent(153, 42) > hihat && lit(phone, 3));

		phone.press(SELECT); // the settings
		assertEquals(true, phone.get("motionScreen.active"));
		phone.press(DOWN);
		assertEquals(1300, get(phone.cls("com.sonyericsson.musicmate.MotionSensorHandler"), "_this.horizontalThreshold"));
		phone.press(SELECT); // calibrate and leave
		assertEquals(false, phone.get("motionScreen.active"));
		waitUntil("the calibration at rest", () -> phone.get("motionScreen.calibrated").equals(true));
	}

	@Test
	public void eachTiltDirectionHitsItsPadOnceCalibrated() throws Exception {
		// the tilts come well after the screen opens; the last one is held for three samples
		Phone phone = openWithSamples(lines(repeated(STILL, 30),
				java.util.Arrays.asList("0 0 2200", STILL), repeated(STILL, 8),
				java.util.Arrays.asList("1200 0 1000", STILL), repeated(STILL, 8),
				java.util.Arrays.asList("0 0 -200", STILL), repeated(STILL, 8),
				repeated("-1200 0 1000", 3), java.util.Arrays.asList(STILL)));
		// Notes are listed in pad order 0 to 3; the wait keys off pad 3's note 42, the last tilt
		// in the samples.
		int[] notes = { 49, 38, 36, 42 };
		int[] before = new int[4];
		for (int i = 0; i < 4; i++) {
			before[i] = sent(153, notes[i]);
		}
		waitUntil("the four tilts", () -> sent(153, 42) > before[3]);
		for (int i = 0; i < 4; i++) {
			// Each pad must sound exactly once, so the swing back and the three held samples of
			// the last tilt must not hit again.
			assertEquals("pad " + i, before[i] + 1, sent(153, notes[i]));
		}
	}

	@Test
	public void aTiltWithNoSwingBackIsDroppedAndTheNextTiltCounts() throws Exception {
		Phone phone = openWithSamples(lines(repeated(STILL, 10),
				java.util.Arrays.asList("-1200 0 1000", "-600 0 1000"), repeated(STILL, 8),
				java.util.Arrays.asList("0 0 -200", "0 0 400"), repeated(STILL, 8),
				java.util.Arrays.asList("1200 0 1000", STILL), repeated(STILL, 8)));
		// The first tilt (-1200 then -600) and the second (-200 then 400) never swing back to rest
		// and must leave notes 42 and 36 unchanged. The third, 1200 then still, must sound note
		// 38.
		int down = sent(153, 36), left = sent(153, 38), right = sent(153, 42);
		waitUntil("the tilt to the left", () -> sent(153, 38) > left);
		assertEquals(down, sent(153, 36));
		assertEquals(right, sent(153, 42));
	}

	@Test
	public void noTiltCountsBeforeThePhoneLiesStill() throws Exception {
		List<String> shaking = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			shaking.add(i % 2 == 0 ? STILL : "300 0 1000");
		}
		Phone phone = openWithSamples(lines(shaking, java.util.Arrays.asList("-1200 0 1000", "300 0 1000"), shaking));
		int before = sent(153, 42);
		// The samples alternate between still and an offset of 300, so calibration never completes
		// and the -1200 tilt in the middle must not reach note 42.
		Thread.sleep(2500);
		assertEquals(false, phone.get("motionScreen.calibrated"));
		assertEquals(before, sent(153, 42));
	}
}

/*
 * Checks the two key maps chosen by the SEMC-2SK-PARADIGM entry in the JAD. With Y, '3' opens
 * options (screen 5), the left soft key reaches screen 8, and BACK and '9' return to screen 1.
 * With N, the left soft key opens options and the OPTIONS key leaves both screens. Each step polls
 * for the expected screen state.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The two key maps of KeyGroup, chosen by the JAD's SEMC-2SK-PARADIGM. */
public class KeysTest {
	private static final int LEFT_SOFT = -6;

	private static void expect(Phone phone, int screen) throws Exception {
		waitUntil("screen " + screen, () -> phone.get("screenState").equals(screen));
	}

	@Test
	public void withTheSemcLayoutTheLeftSoftKeySelectsAndThreeOpensTheOptions() throws Exception {
		Phone phone = fresh(true);
		// Keys are pressed only once the module images are ready, so a selection opens its screen
		// instead of waiting for them.
		waitUntil("the module images", () -> phone.get("imagesReady").equals(true));
		phone.press('3');
		expect(phone, 5);
		phone.press(BACK);
		expect(phone, 1);
		phone.press(LEFT_SOFT);
		expect(phone, 8);
		phone.press('9');
		expect(phone, 1);
	}

	@Test
	public void withoutItTheLeftSoftKeyIsOptionsAndTheRightOneBack() throws Exception {
		File jad = File.createTempFile("MusicMate", ".jad");
		// Flipping Y to N in a temporary copy gives the other key map while MusicMate.jad stays
		// unchanged.
		Files.write(jad.toPath(), new String(Files.readAllBytes(new File("MusicMate.jad").toPath()))
				.replace("SEMC-2SK-PARADIGM: Y", "SEMC-2SK-PARADIGM: N").getBytes());
		Phone phone = fresh(true, true, jad.getPath());
		waitUntil("the module images", () -> phone.get("imagesReady").equals(true));
		phone.press(LEFT_SOFT);
		expect(phone, 5);
		phone.press(OPTIONS); // the right soft key
		expect(phone, 1);
		phone.press(SELECT);
		expect(phone, 8);
		phone.press(OPTIONS);
		expect(phone, 1);
	}
}

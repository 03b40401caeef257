/*
 * Checks the guitar manager in both storage modes, reusing BeatManagerTest's parameters and
 * openManager. Downloading the classical guitar must end on status screen 13 with the unpackDone
 * message. At that point guitars.txt flags the guitar 1, an unpacked chord file exists and the
 * 1.bin archive is gone. The guitar screen then strums that guitar, and removal from the manager
 * sets the flag back to 0 and deletes the unpacked audio.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;

import java.util.Collection;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** The guitar manager, in both storage modes, downloads and unpacks a guitar, and removes it. */
@RunWith(Parameterized.class)
public class GuitarManagerTest {
	@Parameters(name = "content on the card: {0}")
	public static Collection<Object[]> modes() {
		return BeatManagerTest.modes();
	}

	private final boolean onCard;

	public GuitarManagerTest(boolean onCard) {
		this.onCard = onCard;
	}

	private static boolean exists(Phone phone, String path) throws Exception {
		// Turns a path relative to the musicmate4 folder into the full file URL that exists takes.
		return (Boolean) call(call(phone.cls("unnamed.FileDownloader"), "getInstance"), "exists", "file:///e/musicmate4/" + path);
	}

	private static String guitars(Phone phone) throws Exception {
		Object files = call(phone.cls("unnamed.FileDownloader"), "getInstance");
		return new String((byte[]) call(files, "readFileBytes", "file:///e/musicmate4/module_guitar/data/guitars.txt"));
	}

	@Test
	public void aGuitarIsDownloadedUnpackedPlayedAndRemoved() throws Exception {
		Phone phone = fresh(onCard);
		BeatManagerTest.openManager(phone, 2);
		phone.press(DOWN); // the classical guitar
		phone.press(SELECT);
		assertEquals(11, phone.get("screenState"));
		phone.press(SELECT); // yes
		waitUntil("the unpacked guitar", () -> phone.get("screenState").equals(13));
		assertEquals(phone.label("unpackDone", 0), phone.get("statusMessage"));
		// Entries read name;archive;flag;, so classic;1.bin;1; marks the classical guitar as
		// installed.
		assertEquals(true, guitars(phone).contains("classic;1.bin;1;"));
		assertEquals(true, exists(phone, "module_guitar/audio/1/c_major.mp3"));
		// The archive must be gone once its contents are unpacked into the 1 folder.
		assertEquals(false, exists(phone, "module_guitar/audio/1.bin"));
		phone.press(SELECT);
		assertEquals(9, phone.get("screenState"));

		phone.press(BACK); // the options
		phone.press(BACK); // the guitar
		assertEquals(3, phone.get("screenState"));
		phone.press(RIGHT);
		// One RIGHT press must land on guitar kind 1, the guitar just installed.
		assertEquals(1, call(phone.get("guitarScreen"), "getGuitarKind"));
		phone.press(SELECT);
		waitUntil("the classical guitar's strum", () -> ((Player) phone.get("guitarScreen.player")).getState() == Player.STARTED);

		phone.press(SELECT);
		phone.press(OPTIONS);
		phone.press(SELECT);
		phone.press(SELECT); // the classical guitar is still the one chosen
		assertEquals(12, phone.get("screenState"));
		phone.press(SELECT); // yes, remove
		// Waits for both the return to screen 9 and the flag going back to 0 before checking the
		// audio file.
		waitUntil("the removal", () -> phone.get("screenState").equals(9) && guitars(phone).contains("classic;1.bin;0;"));
		assertEquals(false, exists(phone, "module_guitar/audio/1/c_major.mp3"));
	}
}

/*
 * Runs the beat manager once with content on the card and once without, as chosen by the onCard
 * parameter given to fresh. openManager opens a module, takes the first options entry and waits
 * for screen state 9. The test downloads rock's beat 3, after the confirmation on screen 11, and
 * checks its flag in the index. It then restarts the phone to see the install kept, removes the
 * beat through screen 12, and checks the flag and both audio files afterwards.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** The beat manager, in both storage modes, downloads a beat, keeps it installed, removes it. */
@RunWith(Parameterized.class)
public class BeatManagerTest {
	@Parameters(name = "content on the card: {0}")
	public static Collection<Object[]> modes() {
		// Each row becomes one constructor argument: true first, then false.
		return Arrays.asList(new Object[][] { { true }, { false } });
	}

	private final boolean onCard;

	public BeatManagerTest(boolean onCard) {
		this.onCard = onCard;
	}

	static void openManager(Phone phone, int module) throws Exception {
		phone.open(module);
		phone.press(OPTIONS);
		phone.press(SELECT);
		// Polls for screen state 9, the manager, instead of asserting it as soon as the last press
		// returns.
		waitUntil("the manager", () -> phone.get("screenState").equals(9));
	}

	/** The installed flag of rock's beat 3 in the beats index, as the program reads it. */
	private static char beat3Flag(Phone phone) throws Exception {
		Object files = call(phone.cls("unnamed.FileDownloader"), "getInstance");
		String index = new String((byte[]) call(files, "readFileBytes", "file:///e/musicmate4/module_beatbox/beats/data/beats.txt"));
		// Index entries read flag;title;tempo;file;, so the character just before ;beat3; is that
		// beat's flag. For example, in 0;beat3;100;3.mid; the text ;beat3; starts at index 1 and
		// charAt(0) is '0'.
		return index.charAt(index.indexOf(";beat3;") - 1);
	}

	private boolean installed(Phone phone) throws Exception {
		return (Boolean) call(phone.get("beatboxScreen.primary"), "isInstalled");
	}

	@Test
	public void aBeatIsDownloadedKeptAfterARestartAndRemoved() throws Exception {
		Phone phone = fresh(onCard);
		openManager(phone, 1);
		phone.press(RIGHT);
		assertEquals(1, phone.get("beatboxScreen.primary.typeIndex"));
		phone.press(LEFT);
		phone.press(SELECT); // a built-in beat: no action
		assertEquals(9, phone.get("screenState"));
		phone.press(DOWN);
		phone.press(DOWN);
		assertEquals(false, installed(phone));
		phone.press(SELECT);
		assertEquals(11, phone.get("screenState"));
		phone.press(SELECT); // yes
		waitUntil("the download", () -> phone.get("screenState").equals(9) && installed(phone));
		assertEquals('1', beat3Flag(phone));

		phone.press(BACK);
		phone.press(BACK);
		phone.press(BACK);
		phone.exit();
		// The restarted phone reads the installed state back from storage, so a true result below
		// shows the download was kept.
		Phone again = start(true).mainMenu();
		openManager(again, 1);
		again.press(DOWN);
		again.press(DOWN);
		assertEquals(true, installed(again));
		again.press(SELECT);
		assertEquals(12, again.get("screenState"));
		again.press(SELECT); // yes, remove
		waitUntil("the removal", () -> again.get("screenState").equals(9) && !installed(again));
		assertEquals('0', beat3Flag(again));
		Object files = call(again.cls("unnamed.FileDownloader"), "getInstance");
		// Removal deletes only beat 3's file; beat 1's audio in folder 0 stays.
		assertEquals(true, call(files, "exists", "file:///e/musicmate4/module_beatbox/beats/audio/0/1.mid"));
		assertEquals(false, call(files, "exists", "file:///e/musicmate4/module_beatbox/beats/audio/0/3.mid"));
	}
}

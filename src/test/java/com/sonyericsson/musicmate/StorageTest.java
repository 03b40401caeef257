/*
 * Checks content handling when nothing is on the card (RMS mode) and when the shipped content is
 * copied there. A beat and a guitar strum must play from RMS without the card being written. The
 * shipped guitar package must be unpacked on first start, and in RMS mode it must stay unpacked
 * across a restart without being unpacked again.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.Test;

/** With no content on the card the content is read from the jar and kept in RMS; the first start unpacks the shipped guitar. */
public class StorageTest {

	@Test
	public void withNoContentOnTheCardABeatPlaysAndAGuitarStrums() throws Exception {
		Phone phone = fresh(false);
		// _onRMS is true here because fresh(false) left the card empty.
		assertEquals(true, get(phone.midlet, "_onRMS"));
		phone.open(1);
		phone.press(SELECT);
		waitUntil("the beat", () -> ((Player) phone.get("beatboxScreen.primary.player")).getState() == Player.STARTED);
		phone.press(SELECT);
		phone.press(BACK);
		phone.open(2);
		phone.press(SELECT);
		waitUntil("the strum", () -> ((Player) phone.get("guitarScreen.player")).getState() == Player.STARTED);
		assertFalse("nothing written to the card", new File(CARD, "module_guitar").exists());
	}

	@Test
	public void theFirstStartUnpacksTheShippedGuitarOnTheCard() throws Exception {
		Phone phone = fresh(true);
		// The wait ends once the 0.bin package is gone, meaning it was unpacked. After that,
		// folder 0 must hold exactly 60 entries.
		waitUntil("the unpacked guitar", () -> !new File(CARD, "module_guitar/audio/0.bin").exists());
		assertEquals(60, new File(CARD, "module_guitar/audio/0").list().length);
	}

	@Test
	public void inRmsModeTheShippedGuitarIsUnpackedOnceAndRemovedFilesStayRemoved() throws Exception {
		Phone phone = fresh(false);
		Object files = call(phone.cls("unnamed.FileDownloader"), "getInstance");
		String bin = "file:///e/musicmate4/module_guitar/audio/0.bin";
		// Existence is asked through the program's FileDownloader rather than java.io.File. In RMS
		// mode the first test shows nothing reaches the host card folder.
		waitUntil("the unpacked guitar", () -> !(Boolean) call(files, "exists", bin));
		assertTrue((Boolean) call(files, "exists", "file:///e/musicmate4/module_guitar/audio/0/b_minor7.mp3"));
		phone.exit();
		// start(true) is used without a wipe, so the stored RMS survives. The removed 0.bin must
		// still be absent and the unpacked mp3 still present.
		Phone again = start(true).mainMenu();
		Object filesAgain = call(again.cls("unnamed.FileDownloader"), "getInstance");
		assertFalse((Boolean) call(filesAgain, "exists", bin));
		assertTrue((Boolean) call(filesAgain, "exists", "file:///e/musicmate4/module_guitar/audio/0/b_minor7.mp3"));
	}
}

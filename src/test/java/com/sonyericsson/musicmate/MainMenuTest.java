package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.microemu.MIDletBridge;

/** The carousel of the four modules, and a module chosen while its images still load. */
public class MainMenuTest {

	@Test
	public void leftAndRightTurnTheCarouselAndSelectOpensTheModule() throws Exception {
		Phone phone = fresh(true);
		phone.press(LEFT);
		// The carousel wraps: left from icon 0 gives 3, then two steps right give 0 and 1.
		assertEquals(3, phone.get("selectedIcon"));
		phone.press(RIGHT);
		phone.press(RIGHT);
		assertEquals(1, phone.get("selectedIcon"));
		waitUntil("the module images", () -> phone.get("imagesReady").equals(true));
		phone.press(SELECT);
		waitUntil("the BeatBox", () -> phone.get("screenState").equals(2));
	}

	@Test
	public void aModuleChosenWhileItsImagesLoadOpensWhenReady() throws Exception {
		Phone phone = fresh(true);
		phone.press(RIGHT); // while the carousel turns the loader yields to it
		phone.press(RIGHT);
		phone.press(RIGHT);
		// Sent straight to the display rather than through phone.press.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(SELECT); // the keyboard, whose images load last
		// While the images load, the menu (1) stays up with waitingForModule set. The keyboard (4)
		// then opens and the flag clears.
		waitUntil("the wait box", () -> phone.get("waitingForModule").equals(true) && phone.get("screenState").equals(1));
		waitUntil("the keyboard", () -> phone.get("screenState").equals(4));
		assertEquals(false, phone.get("waitingForModule"));
	}
}

/*
 * Tests how the language is chosen at start, from a wiped card with content. With a French default
 * locale the splash shows the language menu, and the choice made there is stored. A later start
 * without a wipe then skips the menu. With a Chinese default locale the menu never appears and
 * zh-CN is picked directly.
 */
package com.sonyericsson.musicmate;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The first start asks the language on the splash and stores it; the next start skips the menu. */
public class StartTest {

	@Test
	public void firstStartStoresTheLanguageChosenOnTheSplash() throws Exception {
		Locale.setDefault(Locale.FRENCH);
		Phone.wipe(true);
		Phone phone = Phone.start(true);
		Phone.waitUntil("the language menu", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null
				&& Phone.get(phone.midlet, "_menuVisible").equals(true));
		// One press down from the first entry selects the second language. That is index 1, which
		// the asserts below expect to be zh-CN.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.mainMenu();
		assertEquals("zh-CN", Phone.get(phone.midlet, "_curLang"));
		assertEquals(1, phone.get("languageIndex"));
		phone.exit();

		// No wipe happens between the two starts, so only the stored choice can keep the menu
		// hidden.
		Phone again = Phone.start(true);
		assertEquals(false, Phone.get(again.midlet, "_menuVisible"));
		again.mainMenu();
		assertEquals(1, again.get("languageIndex"));
	}

	@Test
	public void thePhonesLocalePicksTheLanguageWhenItMatches() throws Exception {
		Locale.setDefault(Locale.CHINESE);
		Phone.wipe(true);
		Phone phone = Phone.start(true);
		assertEquals(false, Phone.get(phone.midlet, "_menuVisible"));
		phone.mainMenu();
		assertEquals("zh-CN", Phone.get(phone.midlet, "_curLang"));
	}
}

/*
 * Checks the options menus. Choosing the second language on screen 6 must relabel the BeatBox
 * items, titles, bottom labels and the beat type name at once, and set _curLang. Help, on screen
 * 7, must switch fonts with keys 1 and 2 and scroll one line per DOWN press. Chinese help lines
 * must fit a 125-pixel box, and StringUtils.wrapText must cut a word longer than the line.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The options menus, help and language. */
public class OptionsTest {

	@Test
	public void languageChangesEveryLabelAtOnce() throws Exception {
		Phone phone = fresh(true);
		phone.open(1);
		phone.press(OPTIONS);
		assertEquals(5, phone.get("screenState"));
		Vector<?> englishItems = (Vector<?>) phone.get("beatboxItems");
		// The English list is kept so the language change shows up as a different first entry
		// afterwards.
		assertEquals(4, englishItems.size());
		phone.press(DOWN); // Language
		phone.press(SELECT);
		assertEquals(6, phone.get("screenState"));
		phone.press(DOWN);
		phone.press(SELECT);
		assertEquals(5, phone.get("screenState"));
		assertEquals(phone.label("languageNames", 1), ((Vector<?>) phone.get("languageItems")).elementAt(1));
		assertTrue(!englishItems.elementAt(0).equals(((Vector<?>) phone.get("beatboxItems")).elementAt(0)));
		assertTrue(!"Motion sensor".equals(((Vector<?>) phone.get("titles")).elementAt(0)));
		assertTrue(!"Options".equals(((Vector<?>) phone.get("bottomLabels")).elementAt(2)));
		assertEquals("zh-CN", get(phone.midlet, "_curLang"));
		phone.press(BACK);
		assertEquals(phone.label("rockNames", 1), call(phone.get("beatboxScreen.primary"), "getTypeName"));
	}

	@Test
	public void helpScrollsAndItsFontChangesWithKeys012() throws Exception {
		Phone phone = fresh(true);
		phone.open(3);
		phone.press(OPTIONS);
		phone.press(DOWN); // Help
		phone.press(SELECT);
		assertEquals(7, phone.get("screenState"));
		phone.press('1');
		Object large = get(phone.cls("unnamed.UiLayout"), "fontLarge");
		assertEquals(large, phone.get("textFont"));
		assertTrue((Integer) phone.get("lineCount") > 8);
		phone.press(DOWN);
		assertEquals(1, phone.get("scrollTop"));
		phone.press('2');
		assertEquals(get(phone.cls("unnamed.UiLayout"), "fontSmall"), phone.get("textFont"));
		phone.press(BACK);
		assertEquals(5, phone.get("screenState"));
	}

	@Test
	public void chineseHelpWrapsByCharacterWithinTheBox() throws Exception {
		Phone phone = fresh(true);
		phone.press(OPTIONS);
		phone.press(SELECT); // Language
		phone.press(DOWN);
		phone.press(SELECT);
		phone.press(DOWN); // Help
		phone.press(SELECT);
		Object font = phone.get("textFont");
		for (Object line : (Vector<?>) phone.get("visibleLines")) {
			// 125 pixels is the box width that every visible help line must fit within.
			assertTrue(line + " is wider than the box", (Integer) call(font, "stringWidth", line) <= 125);
		}
	}

	@Test
	public void aWordWiderThanTheLineIsCutAndItsRestKept() throws Exception {
		Phone phone = fresh(true);
		Object font = get(phone.cls("unnamed.UiLayout"), "fontSmall");
		// The line width is that of twelve x's, so the 20-x word splits into a 12-x line and an
		// 8-x rest, and the 10-y word takes its own line.
		int width = (Integer) call(font, "stringWidth", "xxxxxxxxxxxx");
		assertArrayEquals(new String[] { "xxxxxxxxxxxx", "xxxxxxxx", "yyyyyyyyyy" },
				(String[]) call(phone.cls("unnamed.StringUtils"), "wrapText", "xxxxxxxxxxxxxxxxxxxx yyyyyyyyyy", width, font));
	}
}

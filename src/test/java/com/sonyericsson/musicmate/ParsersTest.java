/*
 * Feeds one-record samples of the beat, guitar chord and piano chord formats to the parsers of one
 * phone started once for the class, then reads back the Vectors they fill. Records are
 * semicolon-separated fields inside beat or chord tags, and each test pins which field lands at
 * which Vector index.
 */
package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The three content parsers, on small inputs of the shipped formats. */
public class ParsersTest {
	private static Phone phone;

	/**
	 * A single phone serves all three tests because each parses into a different screen's lists.
	 */
	@BeforeClass
	public static void startThePhone() throws Exception {
		phone = fresh(true);
	}

	@Test
	public void beatsKeepTitleTempoFileFlagAndTheFlagsOffset() throws Exception {
		String beats = "<type>rock\n<beat>1;beat1;120;1.mid;</beat>\n<beat>0;beat7;90;7.mid;</beat>\n</type>\n";
		Object player = phone.get("beatboxScreen.primary");
		call(player, "parseBeats", beats);
		Vector<?> rock = (Vector<?>) get(player, "rockBeats");
		assertEquals(2, rock.size());
		// A parsed beat holds title, tempo, file and flag, then at index 4 the offset of the flag
		// character in the parsed text; the check confirms that it points at the second beat's
		// '0'.
		Vector<?> beat = (Vector<?>) rock.elementAt(1);
		assertEquals(Arrays.asList("beat7", "90", "7.mid", "0"), beat.subList(0, 4));
		assertEquals('0', beats.charAt((Integer) beat.elementAt(4)));
		// Only the first beat carries flag 1, so rockInstalled holds one entry.
		assertEquals(1, ((Vector<?>) get(player, "rockInstalled")).size());
	}

	@Test
	public void guitarChordsKeepNameTypeAudioFingeringsStringsBaseFretAndId() throws Exception {
		Object guitar = phone.get("guitarScreen");
		call(guitar, "parseChords", "<chord>D;minor;d_minor.mp3;1,1,6:2,2,4:3,3,5:;3,4,5,6,;2;19;</chord>\n");
		Vector<?> chord = (Vector<?>) ((Vector<?>) get(guitar, "minorChords")).elementAt(0);
		assertEquals(Arrays.asList("D", "minor", "d_minor.mp3"), chord.subList(0, 3));
		// The fingerings 1,1,6:2,2,4:3,3,5: split at colons into int triples, and index 1 is
		// 2,2,4.
		assertArrayEquals(new int[] { 2, 2, 4 }, (int[]) ((Vector<?>) chord.elementAt(3)).elementAt(1));
		assertEquals(Arrays.asList("3", "4", "5", "6"), chord.elementAt(4));
		assertEquals(Arrays.asList("2", "19"), chord.subList(5, 7));
	}

	@Test
	public void pianoChordsKeepNameTypeFileNotesAndPreset() throws Exception {
		Object keyboard = phone.get("keyboardScreen");
		call(keyboard, "parseChords", "<chord>C;minor7;c_minor7.mid;2,5,9,12,;14;</chord>\n");
		Vector<?> chord = (Vector<?>) ((Vector<?>) get(keyboard, "minor7Chords")).elementAt(0);
		assertEquals(Arrays.asList("C", "minor7", "c_minor7.mid"), chord.subList(0, 3));
		// Piano notes become Integers, while the preset value 14 stays a String.
		assertEquals(Arrays.asList(2, 5, 9, 12), chord.elementAt(3));
		assertEquals("14", chord.elementAt(4));
	}
}

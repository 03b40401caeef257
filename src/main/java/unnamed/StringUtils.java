/*
 * Static text helpers with no shared state, chiefly greedy line wrapping by measured pixel width
 * and parsing of brace-delimited key=value text into nested Hashtables. wrapText reads the current
 * language to choose between words and single characters as its units. parseMap recurses through
 * findClosing for nested braces.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringUtils {
	public static final String[] wrapText(String test, int wrapWidthInPixels, Font font) {
		Vector words = new Vector();
		Vector lines = new Vector();
		String delimeter = " ";
		String currentLine = "";
		boolean force = true;
		boolean split = false;
		int delimiterIndex = 0;
		int lastIndex = 0;
		if (MusicMate.getInstance()._curLang.startsWith("zh")) {
			// Chinese text is wrapped character by character
			for (delimiterIndex = 0; delimiterIndex < test.length(); ++delimiterIndex) {
				words.addElement(test.substring(delimiterIndex, delimiterIndex + 1));
			}

			split = true;
		} else {
			while (delimiterIndex != -1) {
				delimiterIndex = test.indexOf(delimeter, lastIndex);
				if (delimiterIndex != -1) {
					words.addElement(test.substring(lastIndex, delimiterIndex));
					lastIndex = delimiterIndex + delimeter.length();
				} else {
					words.addElement(test.substring(lastIndex, test.length()));
				}
			}
		}

		// Greedy packing: a unit that fits is appended; one that doesn't either flushes the
		// current line and is retried on an empty one, or, if it already starts a line, is cut.
		for (delimiterIndex = 0; delimiterIndex < words.size(); ++delimiterIndex) {
			if (font.stringWidth(currentLine + words.elementAt(delimiterIndex)) <= wrapWidthInPixels) {
				if (split) {
					currentLine = currentLine + words.elementAt(delimiterIndex);
				} else {
					currentLine = currentLine + words.elementAt(delimiterIndex) + " ";
				}

				force = false;
			} else {
				String subStr;
				int start;
				if (force) {
					// A single word wider than the line is cut and the rest carried over
					subStr = (String) words.elementAt(delimiterIndex);
					String sub = subStr;
					int charsRemoved = 1;
					// For example, with 5 px characters and a 20 px width, 'hello' (25 px) is
					// shortened to 'hell' (20 px), which becomes a line, and 'o ' starts the next.
					while (font.stringWidth(sub) > wrapWidthInPixels) {
						sub = subStr.substring(0, subStr.length() - charsRemoved);
						++charsRemoved;
					}
					start = sub.length();
					lines.addElement(sub);
					subStr = (String) words.elementAt(delimiterIndex);
					sub = subStr.substring(start, subStr.length());
					currentLine = sub + " ";
				} else {
					--delimiterIndex;
					lines.addElement(currentLine);
					currentLine = "";
				}

				// only a word that starts a line is cut
				force = currentLine.length() == 0;
			}

			// Emits the remaining line after the final unit; a flush decremented the index below
			// this, so the unit is retried before the end is reached.
			if (delimiterIndex == words.size() - 1) {
				lines.addElement(currentLine);
			}
		}

		String[] result = new String[lines.size()];

		for (int i = 0; i < lines.size(); ++i) {
			result[i] = ((String) lines.elementAt(i)).trim();
		}

		System.gc();
		return result;
	}

	public static final String[] split(String test, String delimeter) {
		String curr = test;
		// One slot per counted occurrence plus one, e.g. splitting "a,b,,c" on "," gives "a", "b",
		// "" and "c".
		int howManyTimes = countOccurrences(test, delimeter);
		String[] storage = new String[howManyTimes + 1];

		for (int i = 0; i < storage.length; ++i) {
			int index = curr.indexOf(delimeter);
			if (index != -1) {
				storage[i] = curr.substring(0, index);
				curr = curr.substring(index + delimeter.length(), curr.length());
			} else {
				storage[i] = curr;
			}
		}

		return storage;
	}

	private static int countOccurrences(String str, String value) {
		int count = 0;

		for (int i = 0; i < str.length(); ++i) {
			if (str.startsWith(value, i)) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Requires 0 <= where < str.length(); the replacement may be any length, e.g. ("cat", "oo", 1)
	 * gives "coot".
	 */
	public static final String replaceCharAt(String str, String ch, int where) {
		int strLen = str.length();
		String head = str.substring(0, where);
		String tail = str.substring(where + 1, strLen);
		return head + ch + tail;
	}

	public static final int maxWidth(Font f, Vector list) {
		if (f == null) {
			DebugLog.logText("null font");
		}

		if (list == null) {
			DebugLog.logText("null list");
		}

		String max = "";
		String current = null;

		// Keeps the first string of the largest measured width and returns that width.
		for (int i = 0; i < list.size(); ++i) {
			current = (String) list.elementAt(i);
			if (f.stringWidth(max) < f.stringWidth(current)) {
				max = current;
			}
		}

		return f.stringWidth(max);
	}

	/**
	 * Returns null for null or blank input. For "{a=1, b={c=2}}" the result maps a to "1" and b to
	 * a nested table mapping c to "2"; a plain value ends at the next comma or the string end,
	 * with '}' turned to spaces and trimmed away.
	 */
	public static final Hashtable parseMap(String map) {
		Hashtable result = null;
		if (map == null) {
			return null;
		} else {
			map = map.trim();
			if (map.length() == 0) {
				return null;
			} else {
				String key = null;
				Object value = null;
				int i = 0;

				int j;
				while (i < map.length()) {
					String c = "" + map.charAt(i);
					int end;
					if (c.equals("{")) {
						if (result == null) {
							result = new Hashtable();
						}
					} else if (c.equals("=")) {
						String c2 = "" + map.charAt(i + 1);
						if (c2.equals("{")) {
							// Nested map: parse up to the matching closing brace
							j = findClosing(map, "{", "}", i + 1);
							String sub = map.substring(i + 1, j + 1);
							result.put(key, parseMap(sub));
							i = j + 1;
						} else {
							end = map.indexOf(",", i);
							if (end == -1) {
								end = map.length();
							}

							String sub = map.substring(i + 1, end);
							c2 = "" + sub.charAt(0);
							if (c2.equals("{")) {
								value = parseMap(sub);
							} else {
								value = sub.replace("}".charAt(0), ' ').trim();
							}

							i = end;
							key = key.trim();
							result.put(key, value);
						}
					} else if (c.equals(",")) {
						key = null;

						for (++i; ("" + map.charAt(i)).equals(" "); ++i) {
							;
						}
					} else {
						// Any other character starts a key running up to the next '='; i is set
						// one before it so the loop's increment lands on the '='.
						j = map.indexOf("=", i);
						String sub = map.substring(i, j);
						i = j - 1;
						key = sub.trim();
					}
					++i;
				}

				return result;
			}
		}
	}

	/**
	 * Scans from an index that must hold an opening tag, tracking nesting depth, and returns the
	 * index where depth falls back to 0, or -1 if it never does; if from holds any other
	 * character, from itself is returned.
	 */
	private static final int findClosing(String text, String openTag, String closeTag, int from) {
		int count = 0;

		for (int i = from; i < text.length(); ++i) {
			String c = "" + text.charAt(i);
			if (c.equals(openTag)) {
				++count;
			} else if (c.equals(closeTag)) {
				--count;
			}

			if (count == 0) {
				return i;
			}
		}

		return -1;
	}
}

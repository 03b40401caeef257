/*
 * Maps raw key codes to small action values through a static, ordered list of key groups that
 * setup builds. Each group holds one value and the key codes that trigger it. valueFor scans the
 * groups in list order and returns the value of the first group containing the key, or 0 when none
 * does. Codes -5, -6 and -7 sit in two groups each, so the filling at the end of setup decides the
 * answer: with semcParadigm true they yield 1, 1 and 3, otherwise 21, 20 and 22. setup must run
 * before valueFor, since groups is null until then.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import javax.microedition.lcdui.Canvas;

public final class KeyGroup {

	/**
	 * Order matters: fillKeys in setup picks groups by their position here, so adding or
	 * reordering groups shifts those indices.
	 */
	private static KeyGroup[] groups;
	private int[] keys = new int[0];
	private int value;

	public static void setup(boolean semcParadigm) {
		groups = new KeyGroup[0];

		final KeyGroup select = new KeyGroup(1);
		select.addKey(-5);
		select.addKey(-6);
		select.addKey(Canvas.KEY_NUM5);
		if (MusicMate.getInstance()._emulate) {
			select.addKey(Canvas.KEY_NUM1);
		}
		addGroup(select);

		final KeyGroup back = new KeyGroup(2);
		back.addKey(-11);
		if (MusicMate.getInstance()._emulate) {
			back.addKey(Canvas.KEY_NUM9);
		}
		addGroup(back);

		final KeyGroup up = new KeyGroup(10);
		up.addKey(-1);
		addGroup(up);

		final KeyGroup down = new KeyGroup(11);
		down.addKey(-2);
		addGroup(down);

		final KeyGroup right = new KeyGroup(12);
		right.addKey(-4);
		addGroup(right);

		final KeyGroup left = new KeyGroup(13);
		left.addKey(-3);
		addGroup(left);

		final KeyGroup clear = new KeyGroup(4);
		clear.addKey(-8);
		addGroup(clear);

		final KeyGroup options = new KeyGroup(3);
		options.addKey(-7);
		if (MusicMate.getInstance()._emulate) {
			options.addKey(Canvas.KEY_NUM3);
		}
		addGroup(options);

		final KeyGroup leftSoftOptions = new KeyGroup(20);
		leftSoftOptions.addKey(-6);
		if (MusicMate.getInstance()._emulate) {
			leftSoftOptions.addKey(Canvas.KEY_NUM7);
		}
		addGroup(leftSoftOptions);

		final KeyGroup centreSelect = new KeyGroup(21);
		centreSelect.addKey(-5);
		addGroup(centreSelect);

		final KeyGroup rightSoftBack = new KeyGroup(22);
		rightSoftBack.addKey(-7);
		if (MusicMate.getInstance()._emulate) {
			rightSoftBack.addKey(Canvas.KEY_NUM9);
		}
		addGroup(rightSoftBack);

		// Positions 8-10 are the three soft-key groups (values 20-22) and positions 0, 1 and 7 are
		// select, back and options (values 1, 2, 3); filling one set stops its real codes
		// matching, so lookups fall through to the other set.
		if (semcParadigm) {
			fillKeys(groups[8]);
			fillKeys(groups[9]);
			fillKeys(groups[10]);
		} else {
			fillKeys(groups[0]);
			fillKeys(groups[1]);
			fillKeys(groups[7]);
		}
	}

	private static void addGroup(KeyGroup group) {
		// Grows the array by one per call, so each group keeps the index it was added at.
		final KeyGroup[] expandedGroups = new KeyGroup[groups.length + 1];
		for (int index = 0; index < groups.length; index++) {
			expandedGroups[index] = groups[index];
			groups[index] = null;
		}
		expandedGroups[expandedGroups.length - 1] = group;
		groups = expandedGroups;
	}

	// Replaces every key of the group with a fixed filler code
	private static void fillKeys(KeyGroup group) {
		for (int index = 0; index < group.keys.length; index++) {
			group.keys[index] = 5953;
		}
	}

	public static int valueFor(int key) {
		for (int index = 0;
			 index < groups.length; index++) {
			if (containsKey(key, groups[index])) {
				return groups[index].value;
			}
		}
		return 0;
	}

	private static boolean containsKey(int key, KeyGroup group) {
		for (int index = 0; index < group.keys.length;
			 index++) {
			if (key == group.keys[index]) {
				return true;
			}
		}
		return false;
	}

	private KeyGroup(int value) {
		this.value = value;
	}

	private void addKey(int newKey) {
		final int[] expandedKeys = new int[keys.length + 1];
		for (int index = 0; index < keys.length; index++) {
			// A code already in the group leaves it unchanged, so codes never repeat within one
			// group.
			if (keys[index] == newKey) {
				return;
			}
			expandedKeys[index] = keys[index];
		}
		expandedKeys[expandedKeys.length - 1] = newKey;
		keys = expandedKeys;
	}

}

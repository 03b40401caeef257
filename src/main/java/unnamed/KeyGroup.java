package unnamed;

import com.sonyericsson.musicmate.MusicMate;

public final class KeyGroup {

	private static KeyGroup[] types;
	private int[] keys = new int[0];
	private int value;

	public static void setup(boolean paddle) {
		types = new KeyGroup[0];

		final KeyGroup up = new KeyGroup(1);
		up.addKey(-5);
		up.addKey(-6);
		up.addKey(53);
		if (MusicMate.getInstance()._emulate) {
			up.addKey(49);
		}
		addGroup(up);

		final KeyGroup right = new KeyGroup(2);
		right.addKey(-11);
		if (MusicMate.getInstance()._emulate) {
			right.addKey(57);
		}
		addGroup(right);

		final KeyGroup down = new KeyGroup(10);
		down.addKey(-1);
		addGroup(down);

		final KeyGroup left = new KeyGroup(11);
		left.addKey(-2);
		addGroup(left);

		final KeyGroup rightAlt = new KeyGroup(12);
		rightAlt.addKey(-4);
		addGroup(rightAlt);

		final KeyGroup play = new KeyGroup(13);
		play.addKey(-3);
		addGroup(play);

		final KeyGroup action = new KeyGroup(4);
		action.addKey(-8);
		addGroup(action);

		final KeyGroup beatJump = new KeyGroup(3);
		beatJump.addKey(-7);
		if (MusicMate.getInstance()._emulate) {
			beatJump.addKey(51);
		}
		addGroup(beatJump);

		final KeyGroup play2 = new KeyGroup(20);
		play2.addKey(-6);
		if (MusicMate.getInstance()._emulate) {
			play2.addKey(55);
		}
		addGroup(play2);

		final KeyGroup action2 = new KeyGroup(21);
		action2.addKey(-5);
		addGroup(action2);

		final KeyGroup rapid = new KeyGroup(22);
		rapid.addKey(-7);
		if (MusicMate.getInstance()._emulate) {
			rapid.addKey(57);
		}
		addGroup(rapid);

		if (paddle) {
			fillKeys(types[8]);
			fillKeys(types[9]);
			fillKeys(types[10]);
		} else {
			fillKeys(types[0]);
			fillKeys(types[1]);
			fillKeys(types[7]);
		}
	}

	private static void addGroup(KeyGroup newKeyGroup) {
		final KeyGroup[] modes = new KeyGroup[types.length + 1];
		for (int index = 0; index < types.length; index++) {
			modes[index] = types[index];
			types[index] = null;
		}
		modes[modes.length - 1] = newKeyGroup;
		types = modes;
	}

	// Replaces every key of the group with a fixed filler code
	private static void fillKeys(KeyGroup KeyGroup) {
		for (int index = 0; index < KeyGroup.keys.length; index++) {
			KeyGroup.keys[index] = 5953;
		}
	}

	public static int valueFor(int key) {
		for (int searchGroup = 0;
			 searchGroup < types.length; searchGroup++) {
			if (containsKey(key, types[searchGroup])) {
				return types[searchGroup].value;
			}
		}
		return 0;
	}

	private static boolean containsKey(int key, KeyGroup KeyGroup) {
		for (int index = 0; index < KeyGroup.keys.length;
			 index++) {
			if (key == KeyGroup.keys[index]) {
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
			if (keys[index] == newKey) {
				return;
			}
			expandedKeys[index] = keys[index];
		}
		expandedKeys[expandedKeys.length - 1] = newKey;
		keys = expandedKeys;
	}

}

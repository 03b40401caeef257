/*
 * Prints a string or an int to standard output, but only while the shared enabled flag is true.
 */
package unnamed;

public final class DebugLog {

	public static boolean enabled = true;

	public DebugLog() {
		super();
	}

	public static void logText(String string) {
		if (enabled) {
			System.out.println(string);
		}
	}

	public static void logInt(int v) {
		if (enabled) {
			System.out.println(v);
		}
	}
}

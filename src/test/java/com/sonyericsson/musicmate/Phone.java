package com.sonyericsson.musicmate;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet the README's way in MicroEmulator's Headless runner (its own class
 * loader per start, as a phone starts a fresh VM), presses keys on its canvas and reads the
 * program's own state by reflection.
 */
final class Phone {
	static final int SELECT = -5, OPTIONS = -7, BACK = -11, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
	static final File HOME = new File(System.getProperty("user.home"), ".microemulator");
	static final File CARD = new File(HOME, "filesystem/e/musicmate4");

	/**
	 * The MIDlet of the previous start; start waits for a different one so it never returns that
	 * stale MIDlet.
	 */
	private static Object last;
	final Object midlet;

	/** A new phone: no RMS, an empty memory card (RMS mode) or the content copied to it. */
	static void wipe(boolean contentOnCard) throws IOException {
		// With "--rms file" the RMS lives under HOME too, so deleting HOME clears both RMS and the
		// card.
		if (HOME.exists()) {
			try (Stream<Path> files = Files.walk(HOME.toPath())) {
				// Reverse order deletes a folder's files before the folder itself. Failed deletes
				// are not reported.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		// The card folder exists even when empty, which is RMS mode.
		CARD.mkdirs();
		if (contentOnCard) {
			Path from = new File("src/main/resources/musicmate4").toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					// The first path walked is the source folder itself; it relativizes to an
					// empty path and resolves to CARD.
					Path to = CARD.toPath().resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(to);
					} else {
						Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	/** A new English-speaking phone, with or without the content on its card, started on the main menu. */
	static Phone fresh(boolean contentOnCard) throws Exception {
		return fresh(contentOnCard, true, "MusicMate.jad");
	}

	static Phone fresh(boolean contentOnCard, boolean server, String jad) throws Exception {
		// English makes every fresh phone skip the language menu. StartTest shows that the locale
		// decides this.
		Locale.setDefault(Locale.ENGLISH);
		wipe(contentOnCard);
		return start(server, jad).mainMenu();
	}

	/** Starts the MIDlet as the README does; with the content server unless told otherwise. */
	static Phone start(boolean server) throws Exception {
		return start(server, "MusicMate.jad");
	}

	static Phone start(boolean server, String jad) throws Exception {
		// The MIDlet of the last start is destroyed only while still current; after exit() it is
		// left alone.
		if (last != null && MIDletBridge.getCurrentMIDlet() == last) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		MIDletBridge.clear();
		List<String> args = new ArrayList<>(Arrays.asList("--rms", "file",
				"--resizableDevice", "240", "320", "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "host.Accelerometer"));
		if (server) {
			args.addAll(Arrays.asList("--impl", "host.ContentServer"));
		}
		args.addAll(Arrays.asList("com.sonyericsson.musicmate.MusicMate", "--propertiesjad", jad));
		Headless.main(args.toArray(new String[0]));
		// The MIDlet may become current only after main returns, so it is polled. The check
		// against last skips the previous start's MIDlet.
		Phone phone = new Phone(waitFor("the MIDlet", () -> {
			Object m = MIDletBridge.getCurrentMIDlet();
			return m != last && m != null && m.getClass().getName().equals("com.sonyericsson.musicmate.MusicMate") ? m : null;
		}));
		last = phone.midlet;
		return phone;
	}

	private Phone(Object midlet) {
		this.midlet = midlet;
	}

	/** Waits until the main canvas shows the main menu (screen 1). */
	Phone mainMenu() throws Exception {
		// The canvas instance and screen 1 are not enough. The display must also show the canvas.
		waitUntil("the main menu", () -> canvas() != null && get("screenState").equals(1) && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas());
		return this;
	}

	Object canvas() throws Exception {
		return call(cls("unnamed.MainCanvas"), "getInstance");
	}

	Class<?> cls(String name) throws ClassNotFoundException {
		// Each start has its own class loader. Loading a name through the test's loader would give
		// another class with other statics.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A field path from the main canvas, e.g. "beatboxScreen.primary.tempo". */
	Object get(String path) throws Exception {
		return get(canvas(), path);
	}

	/**
	 * A Class target reads a static field. Each name is read from the previous value, so a null
	 * midway throws NullPointerException.
	 */
	static Object get(Object target, String path) throws Exception {
		for (String name : path.split("\\.")) {
			target = field(target instanceof Class ? (Class<?>) target : target.getClass(), name).get(target instanceof Class ? null : target);
		}
		return target;
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Private fields are found in superclasses too; the nearest declaration wins.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * The first declared method with this name and argument count is taken. Overloads with the
	 * same count are not told apart.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	void press(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		// Gives the MIDlet time to react. Tests that need a state wait for it instead.
		Thread.sleep(150);
	}

	/** Presses a key, lets it repeat, and releases it. */
	void repeat(int key, int times) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		for (int i = 0; i < times; i++) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(key);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(300);
	}

	/** Waits until the preset saver takes a new key (2 s after a key that stored a preset). */
	void presetSaverIdle() throws Exception {
		waitUntil("the preset saver", () -> get("presetSaver.state").equals(get("presetSaver.idleState")));
	}

	/** A text of Labels in a language. */
	String label(String table, int language) throws Exception {
		return ((String[]) get(cls("unnamed.Labels"), table))[language];
	}

	/** How many times the program sent this short MIDI event (type and note) to the MIDI device. */
	static int sent(int type, int note) {
		int count = 0;
		// EVENTS is locked while counting. Each element is an int[] with the type first and the
		// note second.
		synchronized (host.MidiDevicePlayer.EVENTS) {
			for (Object e : host.MidiDevicePlayer.EVENTS) {
				if (((int[]) e)[0] == type && ((int[]) e)[1] == note) {
					count++;
				}
			}
		}
		return count;
	}

	void hold(int key, long millis) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(150);
	}

	/** Opens a main menu module (0 motion sensor, 1 BeatBox, 2 guitar, 3 keyboard) and waits for its screen. */
	void open(int module) throws Exception {
		// No timeout here: a module the menu never selects keeps this pressing RIGHT forever.
		while (!get("selectedIcon").equals(module)) {
			press(RIGHT);
		}
		waitUntil("the module images", () -> get("imagesReady").equals(true));
		press(SELECT);
		// Module 0 opens screen 8; the others open module + 1, e.g. 1 gives 2 and 3 gives 4.
		int screen = module == 0 ? 8 : module + 1;
		waitUntil("screen " + screen, () -> get("screenState").equals(screen));
	}

	/** Exits from the main menu (back) and waits until the MIDlet is destroyed. */
	void exit() throws Exception {
		press(BACK);
		waitUntil("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	static <T> T waitFor(String what, Callable<T> value) throws Exception {
		// Polls every 20 ms for up to 20 s. A value counts when it is neither null nor
		// Boolean.FALSE. An exception from value ends the wait at once without a retry.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(20);
		}
		// fail throws, so the null below is never returned.
		fail("timed out waiting for " + what);
		return null;
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, condition);
	}
}

/*
 * Runs one background thread that waits for the canvas to show, unpacks the preload packages, and
 * then loads the image sets of the menu and of all four modules into MainCanvas fields. It reports
 * progress as a fraction and loads first the module the menu is waiting for. It also routes each
 * read, write, delete and existence check either to a FileConnection path or, when the app's RMS
 * flag is set, to a record store that maps paths to records and falls back to files in the jar.
 * Download and unpack callbacks arrive through the two onEvent methods. These use the item set by
 * setDownloadInfo, and setStorePath for a removal, to update that item's flag in its index file
 * and then pass the event on to the canvas. A finished guitar download is unpacked into the guitar
 * audio folder and counts as installed only when that unpack finishes.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Reads and writes the content (memory card or RMS cache), keeps track of what is downloaded or
 * removed, hands the download and unpack events on to the screen, and loads the module images
 * in the background.
 */
public final class FileDownloader implements Runnable {

	/**
	 * Total number of images loadImage is called for: 10 common, 6 motion, 11 beatbox and
	 * metronome, 33 guitar and 52 piano add up to 112. Progress therefore reaches exactly 1.0
	 * after the last module, and adding or removing an image means changing this count.
	 */
	private static final int IMAGE_COUNT = 112;

	private static FileDownloader instance;
	/**
	 * Set once by init and never cleared, so a second init does nothing even after the thread has
	 * ended; isBusy tells whether it still runs.
	 */
	private static Thread loader;
	/**
	 * Read by loadImage for each image: while true, the loader sleeps 40 ms per image instead of
	 * only yielding.
	 */
	private static boolean yielding;
	/**
	 * Module index the menu waits for, or -1 for none; run loads it before the other modules still
	 * pending.
	 */
	private static int waitingFor = -1;

	/**
	 * Package paths registered through preload; run unpacks each one that exists, in order of
	 * registration.
	 */
	private Vector preloads = new Vector();
	/**
	 * True only while run unpacks the preloads; onEvent(Unpacker) then turns unpack updates into
	 * load progress and passes nothing on to the canvas.
	 */
	private boolean startup;
	private int imagesLoaded;

	// RMS cache: one record per path, [path][present][bytes]; a removed file keeps a record
	// marked not present, so that the jar's copy of it no longer shows through.
	private RecordStore cache;
	/**
	 * Maps each path to the Integer record id of its cache record; store() builds it from the path
	 * at the head of each record, and writeCache adds new paths.
	 */
	private Hashtable cacheIds;

	/**
	 * The item set by setDownloadInfo, read when its download or unpack events arrive; id is the
	 * byte offset of its state character in the index file.
	 */
	private boolean beat;
	private int id;
	private int typeIndex;
	private String fileName;
	/**
	 * File or folder that markInstalled deletes when the item is marked not installed; cleared
	 * after that delete.
	 */
	private String storePath;

	public static FileDownloader getInstance() {
		if (instance == null) {
			instance = new FileDownloader();
		}
		return instance;
	}

	/** Starts the background work once, for when the main screen shows: unpacking the preloaded packages, then the images. */
	public static void init() {
		if (loader == null) {
			loader = new Thread(getInstance());
			loader.start();
		}
	}

	/**
	 * True from init until run returns, including when an IOException ended the image loading
	 * early.
	 */
	public static boolean isBusy() {
		return loader != null && loader.isAlive();
	}

	/** The menu waits for the selected module: the loader loads it next. */
	public static void loadSelectedNext() {
		// run reads this only between modules, so a module already being loaded finishes first.
		waitingFor = MainCanvas.getInstance().selectedIcon;
	}

	/** The user browses the menu: the loader yields to its animation. */
	public static void yieldToMenu() {
		yielding = true;
	}

	/** The menu is still again: the loader runs at full speed. */
	public static void runFullSpeed() {
		yielding = false;
	}

	public final void preload(String path) {
		preloads.addElement(path);
	}

	public final void run() {
		MainCanvas canvas = MainCanvas.getInstance();
		// Polls every 50 ms, so unpacking and image loading start only once the canvas is shown.
		while (!canvas.isShown()) {
			sleep(50);
		}
		startup = true;
		for (int i = 0; i < preloads.size(); i++) {
			String path = (String) preloads.elementAt(i);
			if (exists(path)) {
				DebugLog.logText("Unpacking " + path);
				// Unpacks into the package's own folder: for a path a/b/pack the target is a/b/,
				// the part up to and including the last slash.
				Unpacker.startUnpack(path, path.substring(0, path.lastIndexOf('/') + 1), true, this);
			}
		}
		startup = false;
		// Resets the bar from unpack progress to image progress; loadImage then sets it again,
		// from 1/112 upward.
		canvas.progress = 0;
		try {
			// The arrow and item images are shared by the screens, so they load before any module.
			canvas.arrowImages = loadImages("common/arrow", 4);
			canvas.arrowPressedImages = loadImages("common/arrowp", 4);
			canvas.itemIcons = loadImages("manager/item", 2);
			boolean[] loaded = new boolean[4];
			// Each pass loads one module not yet loaded: the one waited for if there is one,
			// otherwise the first free index from done upward, wrapping at 4. For example, with
			// waitingFor 2 from the start the passes load 2, 1, 3, then 0. waitingFor must be 0 to
			// 3 when set, since it indexes loaded.
			for (int done = 0; done < 4; done++) {
				int module = done;
				if (waitingFor >= 0 && !loaded[waitingFor]) {
					module = waitingFor;
				} else {
					while (loaded[module]) {
						module = (module + 1) % 4;
					}
				}
				loadModule(canvas, module);
				loaded[module] = true;
				// Set after the first module, so the menu can draw as soon as any module's images
				// exist.
				canvas.imagesReady = true;
				// If the menu asked for this module while it was loading, the loader runs the
				// pending menu action itself, on this thread.
				if (canvas.waitingForModule && module == canvas.selectedIcon) {
					canvas.waitingForModule = false;
					canvas.handleMenuAction(module);
				}
				canvas.repaint();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		DebugLog.logText("Module images loaded");
	}

	// The field checked by the main menu for each module is loaded last.
	private void loadModule(MainCanvas c, int module) throws IOException {
		switch (module) {
		case 0:
			Sprite[] pads = new Sprite[4];
			for (int i = 0; i < 4; i++) {
				pads[i] = new Sprite(loadImage("motion/pad" + i), UiLayout.padSize[0], UiLayout.padSize[1]);
			}
			c.padSprites = pads;
			c.motionCursor = loadImage("motion/cursor");
			c.statusSprite = new Sprite(loadImage("motion/status"), 24, 24);
			break;
		case 1:
			c.sliderIcon = loadImage("beatbox/slider");
			c.barIcon = loadImage("beatbox/bar");
			c.cursorImage = loadImage("metronome/cursor");
			c.dotImage = loadImage("metronome/dot");
			c.swingImages = loadImages("metronome/swing", 2);
			c.flashImages = loadImages("metronome/flash", 2);
			c.stepsSprite = new Sprite(loadImage("metronome/steps"), 20, 20);
			c.stepsSprite.setPosition(UiLayout.counterPoints[0][0], UiLayout.counterPoints[0][1]);
			c.barsSprite = new Sprite(loadImage("metronome/bars"), 20, 20);
			c.barsSprite.setPosition(UiLayout.counterPoints[1][0], UiLayout.counterPoints[1][1]);
			c.trackIcon = loadImage("beatbox/track");
			break;
		case 2:
			c.stringImages = new Image[][] { loadImages("guitar/string", 6), loadImages("guitar/stringon", 6) };
			c.vibrationImages = loadImages("guitar/vibration", 6);
			c.fingerImages = loadImages("guitar/finger", 6);
			c.fingerPresetImages = loadImages("guitar/fingerpreset", 6);
			c.neckImages = loadImages("guitar/neck", 3);
			break;
		// Any index other than 0 to 2 loads the piano images.
		default:
			c.blackKeyImages = loadImages("piano/black", 3);
			c.blackKeyLitImages = loadImages("piano/blackon", 3);
			c.keyLabelImages = loadImages("piano/label", 12);
			c.keyImages = new Image[][] { loadImages("piano/key", 4), loadImages("piano/chordkey", 4) };
			c.keyPlayImages = new Image[][] { loadImages("piano/keyplay", 4), loadImages("piano/chordkeyplay", 4) };
			c.keyPresetImages = new Image[][] { loadImages("piano/keypreset", 4), loadImages("piano/chordkeypreset", 4) };
			c.firstKeyImages = loadImages("piano/first", 2);
			c.keyOffImages = new Image[][] { loadImages("piano/keyoff", 4), loadImages("piano/chordkeyoff", 4) };
			break;
		}
	}

	/**
	 * Loads name0 up to name followed by count-1; for example, loadImages("guitar/neck", 3) reads
	 * neck0, neck1 and neck2.
	 */
	private Image[] loadImages(String name, int count) throws IOException {
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++) {
			images[i] = loadImage(name + i);
		}
		return images;
	}

	/**
	 * Reads /images/name.png from the jar and then advances the shared progress; the pause after
	 * it lets the menu animation run.
	 */
	private Image loadImage(String name) throws IOException {
		Image image = Image.createImage("/images/" + name + ".png");
		imagesLoaded++;
		MainCanvas.getInstance().progress = (double) imagesLoaded / IMAGE_COUNT;
		if (yielding) {
			sleep(40);
		} else {
			Thread.yield();
		}
		return image;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*****************************************************************************
	 * DOWNLOADS
	 *****************************************************************************/

	/** What is downloaded or removed: a beat or a guitar, the offset of its flag in its index file, its type or guitar index and file. */
	public final void setDownloadInfo(boolean beat, int id, int typeIndex, String fileName) {
		this.beat = beat;
		this.id = id;
		this.typeIndex = typeIndex;
		this.fileName = fileName;
	}

	public final void setStorePath(String path) {
		storePath = path;
	}

	/** Writes the item's state (1 installed, 0 not) in its index file; a removed beat's file goes too. */
	public final void markInstalled(boolean beat, int state) {
		// Removal deletes the stored file first and clears storePath, so a later call does not
		// delete it again.
		if (state == 0 && storePath != null) {
			deleteFile(storePath);
			storePath = null;
		}
		MusicMate app = MusicMate.getInstance();
		// The index file is the storage path joined with the app's beat or guitar index name.
		String index = app._storagePath + (beat ? app._localBeats : app._localGuitar);
		try {
			byte[] data = readFileBytes(index);
			// Stores the state as a character, so state 1 becomes '1' at byte id, and the whole
			// file is written back; id must be inside the file's length.
			data[id] = (byte) ('0' + state);
			writeFile(index, data, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void onEvent(HttpDownloader downloader, String event) {
		// A beat is usable as soon as it is downloaded, so its flag is set before the canvas hears
		// of the event.
		if (event.equals("DownloadFinished") && beat) {
			markInstalled(true, 1);
		}
		MainCanvas.getInstance().onDownloadEvent(this, downloader, event, beat, typeIndex, fileName);
		// A guitar arrives as an archive: after the canvas is told, it is unpacked into the guitar
		// audio folder and marked installed only on UnpackFinished.
		if (event.equals("DownloadFinished") && !beat) {
			String folder = MusicMate.getInstance()._storagePath + "module_guitar/audio/";
			Unpacker.startUnpack(folder + fileName, folder, false, this);
		}
	}

	public final void onEvent(Unpacker unpacker, String event) {
		MainCanvas canvas = MainCanvas.getInstance();
		// Preload unpacking only drives the progress bar; its events neither mark an item
		// installed nor reach the canvas.
		if (startup) {
			if (event.equals("UnpackUpdate")) {
				canvas.progress = unpacker.getProgress();
			}
			return;
		}
		// Outside startup, a finished unpack is the downloaded guitar, marked installed at the id
		// given by setDownloadInfo.
		if (event.equals("UnpackFinished")) {
			markInstalled(false, 1);
		}
		canvas.onUnpackEvent(this, unpacker, event, typeIndex, fileName);
	}

	/*****************************************************************************
	 * STORAGE
	 *****************************************************************************/

	private static boolean onRMS() {
		// Chooses the backend for every storage call below: the record-store cache when true,
		// FileConnection URLs otherwise.
		return MusicMate.getInstance()._onRMS;
	}

	/**
	 * A missing path ends in an IOException on either backend, from readAll's null check or from
	 * the connection.
	 */
	public final byte[] readFileBytes(String path) throws IOException {
		if (onRMS()) {
			return readAll(openCache(path));
		}
		FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
		try {
			return readAll(fc.openInputStream());
		} finally {
			fc.close();
		}
	}

	public final void writeFile(String path, byte[] data, boolean overwrite) {
		try {
			if (onRMS()) {
				// On RMS, overwrite false keeps an existing file, including one present only in
				// the jar.
				if (overwrite || !exists(path)) {
					writeCache(path, data, true);
				}
				return;
			}
			FileConnection fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			try {
				// An existing file is deleted and created again, so the new bytes replace its
				// whole content.
				if (fc.exists()) {
					if (!overwrite) {
						return;
					}
					fc.delete();
				}
				fc.create();
				OutputStream os = fc.openOutputStream();
				os.write(data);
				os.close();
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Deletes a file, or a folder (path ending in '/') with all it holds. */
	public final void deleteFile(String path) {
		try {
			if (onRMS()) {
				deleteCache(path);
				return;
			}
			FileConnection fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			try {
				if (!fc.exists()) {
					return;
				}
				if (fc.isDirectory()) {
					// Hidden entries are listed too, and subfolder names end in '/', so path plus
					// name recurses into nested folders; the folder is emptied before its own
					// delete.
					Enumeration names = fc.list("*", true);
					while (names.hasMoreElements()) {
						deleteFile(path + names.nextElement());
					}
				}
				fc.delete();
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Copies a file from the jar unless the storage has it already. */
	public final void copyFile(String jarPath, String path) {
		// On RMS, exists also counts the jar's own copy of path, and in that case nothing is
		// written.
		if (!exists(path)) {
			try {
				writeFile(path, readAll(getClass().getResourceAsStream(jarPath)), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Measures the folder that holds path, or on RMS the whole record store; returns 0 on any
	 * error, so callers see no room.
	 */
	public final long freeSpace(String path) {
		try {
			if (onRMS()) {
				return store().getSizeAvailable();
			}
			FileConnection fc = (FileConnection) Connector.open(path.substring(0, path.lastIndexOf('/') + 1), Connector.READ);
			try {
				return fc.availableSize();
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * The whole file is read into memory first, so playback works the same on both backends.
	 */
	public final Player createPlayer(String path, String type) throws Exception {
		return Manager.createPlayer(new ByteArrayInputStream(readFileBytes(path)), type);
	}

	private boolean exists(String path) {
		try {
			if (onRMS()) {
				// The stream is opened only to test for presence and is closed at once; a record
				// marked removed yields null.
				InputStream in = openCache(path);
				if (in != null) {
					in.close();
				}
				return in != null;
			}
			FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
			try {
				return fc.exists();
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			// Any error, a malformed URL included, counts as not existing.
			return false;
		}
	}

	/**
	 * Drains and closes the stream in 1 KB chunks; a null stream, as openCache and
	 * getResourceAsStream give for a missing file, becomes an IOException.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		if (is == null) {
			throw new IOException("not found");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = is.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		is.close();
		return out.toByteArray();
	}

	/**
	 * Opens or creates the record store on first use and indexes it; every cache method calls this
	 * first and holds the same lock.
	 */
	private synchronized RecordStore store() throws Exception {
		if (cache == null) {
			cache = RecordStore.openRecordStore("MusicMate4_Files", true);
			cacheIds = new Hashtable();
			RecordEnumeration records = cache.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int recordId = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache.getRecord(recordId)));
				cacheIds.put(in.readUTF(), new Integer(recordId));
			}
		}
		return cache;
	}

	/** A file of the RMS cache, or, where the cache lacks it, the jar's copy; null when there is none or it was removed. */
	private synchronized InputStream openCache(String path) throws IOException {
		try {
			store();
			Integer recordId = (Integer) cacheIds.get(path);
			// A path without a record falls back to the jar resource, named by the path without
			// the storage prefix.
			if (recordId == null) {
				String storage = MusicMate.getInstance()._storagePath;
				String name = path.startsWith(storage) ? path.substring(storage.length()) : path;
				return getClass().getResourceAsStream("/musicmate4/" + name);
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache.getRecord(recordId.intValue())));
			in.readUTF();
			// A present record returns the stream positioned at the file bytes; a record marked
			// not present returns null, which hides the jar copy.
			return in.readBoolean() ? in : null;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	private synchronized void writeCache(String path, byte[] data, boolean present) throws Exception {
		store();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Record layout: the UTF path, the present flag, then the raw bytes up to the end of the
		// record.
		out.writeUTF(path);
		out.writeBoolean(present);
		out.write(data);
		byte[] record = bytes.toByteArray();
		// An existing path is updated in place, so each path keeps one record and one id.
		Integer recordId = (Integer) cacheIds.get(path);
		if (recordId == null) {
			cacheIds.put(path, new Integer(cache.addRecord(record, 0, record.length)));
		} else {
			cache.setRecord(recordId.intValue(), record, 0, record.length);
		}
	}

	private synchronized void deleteCache(String path) throws Exception {
		store();
		// Marks every cached path with this prefix as removed, which covers a folder's files when
		// path ends in '/'. Only existing keys are rewritten, so the Hashtable does not change
		// while it is enumerated.
		Enumeration paths = cacheIds.keys();
		while (paths.hasMoreElements()) {
			String cached = (String) paths.nextElement();
			if (cached.startsWith(path)) {
				writeCache(cached, new byte[0], false);
			}
		}
		// The path itself is marked too, even without an earlier record, so its jar copy no longer
		// shows through.
		writeCache(path, new byte[0], false);
	}
}

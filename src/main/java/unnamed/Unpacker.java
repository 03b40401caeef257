/*
 * Unpacks a package file whose text header names each contained file and its size, writing each
 * file into a folder named after the package. startUnpack builds an instance and runs it on the
 * caller's thread or a new one. The header is read from the file system or through FileDownloader,
 * depending on MusicMate's _onRMS flag, then split into entries, names and sizes. The binary
 * payload after the header is cut into files in header order. The static state blocks new calls
 * while a run is active, and the listener receives progress events and a final
 * "UnpackFinishedDelete".
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Unpacker implements Runnable {
	/**
	 * Receives "UnpackUpdate" after each file, "UnpackFinished" after the last one, and
	 * "UnpackFinishedDelete" at the end of run. startUnpack sets it after construction, and it
	 * must be set before run.
	 */
	private FileDownloader listener;

	/**
	 * A package is accepted only if one of these strings appears in its first 1024 bytes (or
	 * anywhere in the in-memory data for mode 4).
	 */
	private static final String[] signatures = {"PhotoMate binary package", "Vitamin binary package"};
	/**
	 * Static, so it is shared by every instance: 1 before any unpack, 2 while one is active, 3
	 * after run completes. startUnpack ignores calls while it is 2.
	 */
	private static int state = 1;
	private int mode = 0;
	private String sourcePath;
	private String outputDir;
	private int filesDone;
	/**
	 * A double, so getProgress divides in floating point rather than truncating.
	 */
	private double filesTotal;
	private String header;
	private String[] entries;
	private String[] fileNames;
	private int[] fileSizes;
	private boolean deleteSource;
	/**
	 * In-memory package used only by mode 4, in place of reading sourcePath.
	 */
	private byte[] data;

	/**
	 * The source package is always deleted afterwards, because deleteSource is passed as true.
	 * With blocking false, this returns before the unpack finishes and the listener reports the
	 * outcome.
	 */
	public static final void startUnpack(String sourceFile, String targetFolder, boolean blocking, FileDownloader fd) {
		if (state != 2) {
			state = 2;
			Unpacker S = new Unpacker(sourceFile, targetFolder, 1, true);

			S.listener = fd;

			if (blocking) {
				S.run();
			} else {
				Thread t;
				(t = new Thread(S)).start();
			}
		} else {
			System.out.println("Unpacker occupied. Ignoring call.");
		}
	}

	private Unpacker(String sourceFile, String targetFolder, int mode, boolean deleteSource) {
		this.sourcePath = sourceFile;
		this.deleteSource = deleteSource;
		this.mode = mode;

		if (this.mode == 1) {
			String temp = sourceFile.substring(sourceFile.lastIndexOf('/') + 1, sourceFile.length());

			if (temp.indexOf(".") != -1) {
				temp = temp.substring(0, temp.indexOf("."));
			}

			this.outputDir = new StringBuffer().append(targetFolder).append(temp).toString();
		}
	}

	public final void run() {
		DebugLog.logText("Unpacker - run()");

		if (this.mode == 1) {
			this.header = readHeader(this.sourcePath);

			// An empty header (no signature or no end marker) skips extraction, but deletion and
			// the finish event below still happen.
			if (this.header.length() != 0) {
				this.entries = parseEntries(this.header);
				this.fileNames = parseFileNames(this.entries);
				this.fileSizes = parseFileSizes(this.entries);
				// The header's character count is used as the byte offset of the payload, which
				// assumes one character per byte in the header.
				extractEntries(this.sourcePath, this.header.length(), this.fileSizes, this.fileNames);
			}
		} else if (this.mode == 4) {
			try {
				byte[] data;

				if ((data = this.data) != null) {
					this.header = extractHeader(data);

					if (this.header.length() != 0) {
						this.entries = parseEntries(this.header);
						this.fileNames = parseFileNames(this.entries);
						this.fileSizes = parseFileSizes(this.entries);
						saveEntries(data, this.header.length(), this.fileSizes, this.fileNames);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Reads deleteSource after extraction, because extractEntriesToFiles clears it on failure.
		if (this.deleteSource) {
			FileDownloader sm;

			sm = FileDownloader.getInstance();
			sm.deleteFile(this.sourcePath);
		}

		this.listener.onEvent(this, "UnpackFinishedDelete");
		DebugLog.logText("Unpacker done");
		// Resetting state to 3 here is what lets the next startUnpack proceed.
		this.mode = 0;
		state = 3;
		System.gc();
	}

	/**
	 * Picks the header source from MusicMate's _onRMS flag; saveEntries and extractEntries branch
	 * the same way.
	 */
	private String readHeader(String file) {
		return MusicMate.getInstance()._onRMS ? readHeaderFromCache(file) : readHeaderFromFile(file);
	}

	/**
	 * Returns "" unless the first 1024-byte read contains a signature. Otherwise it keeps
	 * appending 1024-byte chunks until "<-Binary data follows-> | " appears, and cuts the text
	 * right after that marker. It also returns what it has if the stream ends first.
	 */
	private static String readHeaderFromFile(String file) {
		String res = "";
		int c = 0;
		byte[] buffer = new byte[1024];
		InputStream is = null;

		try {
			// Closing the connection right after opening the stream leaves the stream readable,
			// because a Generic Connection Framework connection stays open until its streams
			// close.
			FileConnection	fc;

			is = (fc = (FileConnection) Connector.open(file)).openInputStream();
			fc.close(); fc = null;

			int				read = is.read(buffer);
			String			data = new String(buffer);
			boolean			keyword = false;

			for (int n = 0; n < signatures.length; n++) {
				if (data.indexOf(signatures[n]) != -1) {
					keyword = true;
					break;
				}
			}

			if (keyword) {
				res += data;

				if (res.indexOf("<-Binary data follows-> | ") != -1) {
					res = res.substring(0, res.indexOf("<-Binary data follows-> | ") + "<-Binary data follows-> | ".length());
				}

				String more;

				do {
					if (read == -1) {
						is.close();

						return res;
					}

					read = is.read(buffer);
					more = new String(buffer);
				} while ((res += more).indexOf("<-Binary data follows-> | ") == -1);

				res = res.substring(0, res.indexOf("<-Binary data follows-> | ") + "<-Binary data follows-> | ".length());
			}

			is.close();

			return res;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				is.close();
			} catch (Exception closeError) {
			}
		}

		return res;
	}

	/**
	 * Works on the whole package loaded through FileDownloader, copying it into a 1024-byte buffer
	 * chunk by chunk. It builds the header the same way as readHeaderFromFile.
	 */
	private static String readHeaderFromCache(String file) {
		String s = "";
		FileDownloader sm = FileDownloader.getInstance();
		int pos = 0;
		int chunksize = 1024;
		byte[] data = new byte[0];

		try {
			data = sm.readFileBytes(file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		byte[] buffer = new byte[1024];

		try {
			String string = null;

			// Copies the first 1024 bytes. A package shorter than that ends in the catch below and
			// yields "".
			while (pos < buffer.length) {
				buffer[pos] = data[pos];
				pos++;
			}

			string = new String(buffer);
			boolean keyword = false;

			int aux;

			for (int n = 0; n < signatures.length; n++) {
				if (string.indexOf(signatures[n]) != -1) {
					keyword = true;
					break;
				}
			}

			if (keyword) {
				s += string;

				boolean done = false;

				if (s.indexOf("<-Binary data follows-> | ") != -1) {
					s = s.substring(0, s.indexOf("<-Binary data follows-> | ") + "<-Binary data follows-> | ".length());
					done = true;
				}

				// Scan the rest of the package chunk by chunk until the end of the header shows up
				while (pos < data.length && !done) {
					if (data.length - pos >= chunksize) {
						aux = 0;

						while (aux < chunksize) {
							buffer[aux] = data[pos + aux];
							aux++;
						}

						pos += chunksize;

						String tempd = new String(buffer);
						s += new String(tempd);

						if (s.indexOf("<-Binary data follows-> | ") != -1) {
							// The marker's index in s equals its byte offset in data, because s
							// was built from consecutive chunks of data. The cut is therefore
							// taken from the full data.
							s = new String(data).substring(0, s.indexOf("<-Binary data follows-> | ") + "<-Binary data follows-> | ".length());
							done = true;
						}
					} else {
						// On the next pass, the final short remainder is copied as one smaller
						// chunk.
						chunksize = data.length - pos;
					}
				}
			}

			data = null;
			buffer = null;

			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return s;
	}

	/**
	 * Same signature and marker test as readHeaderFromFile, but over bytes already in memory.
	 * Without both, it returns "".
	 */
	private static String extractHeader(byte[] data) {
		String str = new String(data);
		String s = "";
		boolean k = false;

		for (int n = 0; n < signatures.length; n++) {
			if (str.indexOf(signatures[n]) != -1) {
				k = true;
				break;
			}
		}

		if (k) {
			s = str.indexOf("<-Binary data follows-> | ") != -1 ? str.substring(0, str.indexOf("<-Binary data follows-> | ") + "<-Binary data follows-> | ".length()) : "";
		}

		return s;
	}

	/**
	 * Splits the text from "<-File information follows-> | " on "Filename: " and drops the first
	 * piece, which is the marker itself. For example, "...follows-> | Filename: a.mp3, Size: 120 |
	 * Filename: b.jpg, Size: 40 | <-Binary..." gives two entries.
	 */
	private static String[] parseEntries(String header) {
		String section = header.substring(header.indexOf("<-File information follows-> | "), header.length());
		String[] entries = StringUtils.split(section, "Filename: ");
		String[] fileList = new String[entries.length - 1];

		for (int n = 1; n < entries.length; n++) {
			fileList[n - 1] = entries[n];
		}

		return fileList;
	}

	private static String[] parseFileNames(String[] fileList) {
		String[] fileNames = new String[fileList.length];

		for (int n = 0; n < fileList.length; n++) {
			String[] aux = StringUtils.split(fileList[n], ",");
			// "a.mp3, Size: 120 | " gives "a.mp3".
			fileNames[n] = aux[0].trim();
		}

		return fileNames;
	}

	private static int[] parseFileSizes(String[] fileList) {
		int[] fileSize = new int[fileList.length];

		for (int n = 0; n < fileList.length; n++) {
			String[] aux = StringUtils.split(fileList[n], ",");
			String temp = aux[1].trim();

			// From "Size: 120 |", this takes the text between "Size: " and " |", giving 120.
			temp = temp.substring(temp.indexOf("Size: ") + "Size: ".length());
			fileSize[n] = Integer.parseInt(temp.substring(0, temp.indexOf(" |")).trim());
		}

		return fileSize;
	}

	/**
	 * Resets filesDone before choosing the cache or file-system writer for the in-memory package.
	 */
	private void saveEntries(byte[] data, int offset, int[] filesizes, String[] filenames) {
		this.filesDone = 0;

		if (MusicMate.getInstance()._onRMS) {
			writeEntriesToCache(data, offset, filesizes, filenames);
		} else {
			writeEntriesToFiles(data, offset, filesizes, filenames);
		}
	}

	private void writeEntriesToFiles(byte[] data, int offset, int[] filesizes, String[] filenames) {
		try {
			FileConnection fc;

			// Ensures the output folder exists as a directory, replacing a plain file of the same
			// name.
			if (!((fc = (FileConnection) Connector.open(this.outputDir)).exists())) {
				fc.mkdir();
			} else if (!fc.isDirectory()) {
				fc.delete();
				fc.mkdir();
			}

			fc.close(); fc = null;

			// Files sit back to back after the header in header order. With a 300-byte header and
			// sizes 120 and 40, the first file is bytes 300–419 and the second is bytes 420–459.
			int b = offset;
			this.filesTotal = filenames.length;

			for (int n = 0; n < filenames.length; n++) {
				final String path = new StringBuffer().append(this.outputDir).append("/").append(filenames[n]).toString();
				byte[] out = new byte[filesizes[n]];

				for (int u = 0; u < filesizes[n]; u++) {
					out[u] = data[b];
					b++;
				}

				// Any existing file is deleted and recreated, so its old content is fully
				// replaced.
				if ((fc = (FileConnection) Connector.open(path)).exists()) {
					fc.delete();
				}

				fc.create();

				OutputStream os = null;

				os = fc.openOutputStream();
				fc.close();
				fc = null;

				os.write(out);
				os.close();
				os = null;

				this.filesDone++;
				this.listener.onEvent(this, "UnpackUpdate");
			}

			this.listener.onEvent(this, "UnpackFinished");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		data = null;
		System.gc();
	}

	/**
	 * Same slicing as writeEntriesToFiles, but each file is stored through
	 * FileDownloader.writeFile under the same outputDir path.
	 */
	private void writeEntriesToCache(byte[] data, int offset, int[] filesizes, String[] filenames) {
		int b = offset;
		this.filesTotal = filenames.length;

		for (int n = 0; n < filenames.length; n++) {
			final String path = new StringBuffer().append(this.outputDir).append("/").append(filenames[n]).toString();
			byte[] out = new byte[filesizes[n]];

			for (int u = 0; u < filesizes[n]; u++) {
				out[u] = data[b];
				b++;
			}

			FileDownloader sm = FileDownloader.getInstance();

			sm.writeFile(path, out, true);
			this.filesDone++;
			this.listener.onEvent(this, "UnpackUpdate");
		}

		this.listener.onEvent(this, "UnpackFinished");
	}

	/**
	 * Resets filesDone, then chooses the cache or file-system path for a package given by path.
	 */
	private void extractEntries(String path, int offset, int[] filesizes, String[] filenames) {
		this.filesDone = 0;

		if (MusicMate.getInstance()._onRMS) {
			extractEntriesToCache(path, offset, filesizes, filenames);
		} else {
			extractEntriesToFiles(path, offset, filesizes, filenames);
		}
	}

	/**
	 * Loads the whole package through FileDownloader, then slices it exactly as
	 * writeEntriesToFiles does.
	 */
	private void extractEntriesToFiles(String path, int offset, int[] filesizes, String[] filenames) {
		FileDownloader sm = FileDownloader.getInstance();
		byte[] data = new byte[0];

		try {
			data = sm.readFileBytes(path);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			FileConnection fc;

			if (!((fc = (FileConnection) Connector.open(this.outputDir)).exists())) {
				fc.mkdir();
			} else if (!fc.isDirectory()) {
				fc.delete();
				fc.mkdir();
			}

			fc.close();
			fc = null;

			int b = offset;
			this.filesTotal = filenames.length;

			for (int n = 0; n < filenames.length; n++) {
				final String path2 = new StringBuffer().append(this.outputDir).append("/").append(filenames[n]).toString();
				byte[] out = new byte[filesizes[n]];

				for (int u = 0; u < filesizes[n]; u++) {
					out[u] = data[b];
					b++;
				}

				if ((fc = (FileConnection) Connector.open(path2)).exists()) {
					fc.delete();
				}

				fc.create();

				OutputStream os = null;

				os = fc.openOutputStream();
				fc.close();
				fc = null;

				// The finally closes the stream even when the write fails; the exception still
				// reaches the catch below.
				try {
					os.write(out);
				} finally {
					os.close();
				}
				os = null;

				this.filesDone++;
				this.listener.onEvent(this, "UnpackUpdate");
			}

			this.listener.onEvent(this, "UnpackFinished");
		} catch (Exception ex) {
			ex.printStackTrace();
			// the package is kept: nothing of it is lost
			this.deleteSource = false;
		}

		data = null;

		System.gc();
	}

	/**
	 * Cache counterpart of extractEntriesToFiles. It has no catch around the loop, so an exception
	 * there leaves this method without sending "UnpackFinished".
	 */
	private void extractEntriesToCache(String path, int offset, int[] filesizes, String[] filenames) {
		FileDownloader sm = FileDownloader.getInstance();
		byte[] data = new byte[0];

		try {
			data = sm.readFileBytes(path);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		int b = offset;
		this.filesTotal = filenames.length;

		for (int n = 0; n < filenames.length; n++) {
			final String path2 = new StringBuffer().append(this.outputDir).append("/").append(filenames[n]).toString();
			byte[] out = new byte[filesizes[n]];

			for (int u = 0; u < filesizes[n]; u++) {
				out[u] = data[b];
				b++;
			}

			sm.writeFile(path2, out, true);
			this.filesDone++;
			notifyListener("UnpackUpdate");
		}

		this.listener.onEvent(this, "UnpackFinished");

		System.gc();
	}

	private void notifyListener(String action) {
		this.listener.onEvent(this, action);
	}

	// Fraction of the package's files extracted so far
	public final double getProgress() {
		// 3 of 4 files done gives 0.75.
		return filesDone / filesTotal;
	}
}

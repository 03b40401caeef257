// Stand-in for the content server that serves beats and guitar packages: a static file server on
// localhost. Port: system property "content.port" (default 8088); folder: system property
// "content.dir" (default "stubs/content", relative to the working directory). GET and POST of a file
// answer 200 with its bytes and Content-Length; anything else that is asked for is 404.
// Started by MicroEmulator with "--impl host.ContentServer", or alone with its main.
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.microemu.microedition.ImplementationInitialization;

public class ContentServer implements ImplementationInitialization, HttpHandler {
	private static HttpServer server;

	private final File root;

	private ContentServer(File root) {
		this.root = root;
	}

	/** For MicroEmulator; the real work happens in registerImplementation. */
	public ContentServer() {
		this(null);
	}

	public static void main(String[] args) throws IOException {
		start(false);
	}

	public void registerImplementation(Map parameters) {
		try {
			start(true);
		} catch (IOException e) {
			System.err.println("ContentServer: not started: " + e);
		}
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	/** Starts the server once per JVM; with daemon threads it does not keep the JVM alive. */
	static synchronized void start(final boolean daemon) throws IOException {
		if (server != null) {
			return;
		}
		int port = Integer.parseInt(System.getProperty("content.port", "8088"));
		File root = new File(System.getProperty("content.dir", "stubs/content")).getAbsoluteFile();
		final HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		created.createContext("/", new ContentServer(root));
		created.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "content-server");
				t.setDaemon(daemon);
				return t;
			}
		}));
		// The server's dispatcher thread inherits daemon status from the thread that starts it.
		Thread starter = new Thread("content-server-start") {
			public void run() {
				created.start();
			}
		};
		starter.setDaemon(daemon);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = created;
		System.out.println("ContentServer: serving " + root + " at http://localhost:" + port + "/"
				+ (root.isDirectory() ? "" : " (folder missing: everything is 404)"));
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			drain(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			File file = resolve(path);
			int status;
			if (!method.equals("GET") && !method.equals("POST")) {
				status = 405;
				exchange.getResponseHeaders().set("Allow", "GET, POST");
				sendText(exchange, status, "Method not allowed\n");
			} else if (file == null || !file.isFile()) {
				status = 404;
				sendText(exchange, status, "Not found: " + path + "\n");
			} else {
				status = 200;
				sendFile(exchange, file);
			}
			System.out.println("ContentServer: " + method + " " + path + " " + status);
		} finally {
			exchange.close();
		}
	}

	/** The file for a URL path, or null when the path leaves the folder. */
	private File resolve(String path) throws IOException {
		if (path == null) {
			return null;
		}
		File file = new File(root, path).getCanonicalFile();
		String base = root.getCanonicalPath() + File.separator;
		return file.getPath().startsWith(base) ? file : null;
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		long length = file.length();
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (length == 0) {
			// -1: no body; the server then sends "Content-length: 0"
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, length);
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static void drain(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		while (in.read(buffer) > 0) {
			// the request's body is not used
		}
	}
}

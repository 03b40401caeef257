package com.sonyericsson.musicmate;

import static com.sonyericsson.musicmate.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A failed download shows its message and returns to the manager; a good one from another server's answers does not. */
public class ErrorsTest {
	private HttpServer server;

	/** A server in the content server's place that answers every file with this length (0: none) but sends only so many bytes. */
	private void serve(int length, int sent) throws Exception {
		serve(length, sent, false);
	}

	/** The same, each file reached through two redirects to absolute addresses where asked. */
	private void serve(int length, int sent, boolean redirects) throws Exception {
		// Binding fails if port 8088 is already in use.
		server = HttpServer.create(new InetSocketAddress("localhost", 8088), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Each hop adds "/to" to the path, so a file is answered only after two redirects.
			if (redirects && !path.startsWith("/to/to/")) {
				exchange.getResponseHeaders().set("Location", "http://localhost:8088/to" + path);
				// A length of -1 means no body.
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			// In HttpServer a length of 0 sends a chunked body with no Content-Length.
			exchange.sendResponseHeaders(200, length);
			OutputStream body = exchange.getResponseBody();
			// Sending fewer bytes than announced ends the body early.
			body.write(new byte[sent]);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Downloads rock's beat 3 from the beat manager. */
	private static Phone download(boolean onCard) throws Exception {
		Phone phone = fresh(onCard, false, "MusicMate.jad");
		BeatManagerTest.openManager(phone, 1);
		phone.press(DOWN);
		phone.press(DOWN);
		phone.press(SELECT);
		phone.press(SELECT);
		return phone;
	}

	private void downloadShows(boolean onCard, String message) throws Exception {
		Phone phone = download(onCard);
		// 13 is the message screen; SELECT on it returns to the manager (9).
		waitUntil("the message", () -> phone.get("screenState").equals(13));
		assertEquals(phone.label(message, 0), phone.get("statusMessage"));
		phone.press(SELECT);
		assertEquals(9, phone.get("screenState"));
	}

	@Test
	public void theServerDownShowsTheConnectionError() throws Exception {
		// No server is started, so the connection is refused.
		downloadShows(true, "connectionError");
	}

	@Test
	public void tooLittleFreeSpaceShowsTheStorageMessage() throws Exception {
		serve(600000, 600000); // RMS mode: the record stores hold 1 MB
		downloadShows(false, "fullStorage");
	}

	@Test
	public void aBrokenDownloadShowsTheGenericError() throws Exception {
		serve(5000, 100);
		downloadShows(true, "genericError");
	}

	@Test
	public void aDownloadThroughRedirectsWithNoLengthKeepsAllItsBytes() throws Exception {
		serve(0, 3000, true);
		Phone phone = download(true);
		waitUntil("the download", () -> phone.get("screenState").equals(9) && (Boolean) call(phone.get("beatboxScreen.primary"), "isInstalled"));
		// The file must hold all 3000 bytes, even with no length given and two redirects.
		assertEquals(3000, new File(CARD, "module_beatbox/beats/audio/0/3.mid").length());
	}
}

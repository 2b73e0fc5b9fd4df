/*
 * Starts RaldemexHttpServer.main as a child JVM, polls it until it answers, then checks its routes
 * and both ways it stops: a GET of /shutdown and a newline on its stdin. startDemo retries GET /
 * every 100 ms for up to 15 seconds. Only ConnectException counts as "not up yet". get makes one
 * closing connection per request and completes the exchange. body reads whichever stream holds the
 * body for that status.
 */
package com.raldemex.net.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The demo program RaldemexHttpServer.main, run as a user would. */
class RaldemexHttpServerTest {

	private static Process startDemo(int port) throws Exception {
		String java = System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
		Process p = new ProcessBuilder(java, "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC", "-cp", System.getProperty("java.class.path"), RaldemexHttpServer.class.getName(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			try {
				get(port, "/");
				return p;
			} catch (java.net.ConnectException e) {
				// The deadline is checked only after a failed attempt, so the last
				// ConnectException is the one rethrown.
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static HttpURLConnection get(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", port, path).openConnection();
		// the demo's shutdown waits for the request thread, which ends when the connection does
		c.setRequestProperty("Connection", "close");
		// Sends the request and reads the status line; a 404 is returned as a status, not thrown,
		// so callers can inspect it.
		c.getResponseCode();
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception {
		// getInputStream throws for 4xx and 5xx answers, where the body is on the error stream
		// instead.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void demoAnswersItsPathsAndStopsOnShutdownOrStdin() throws Exception {
		Process p = startDemo(19510);
		try {
			HttpURLConnection c = get(19510, "/");
			assertEquals(200, c.getResponseCode());
			assertTrue(c.getContentType().startsWith("text/plain"));
			assertTrue(body(c).startsWith("Request headers: {method=GET, uri=/, "));
			// wildcard handler serves any path with its prefix; other paths are unknown
			assertTrue(body(get(19510, "/validate/x")).contains("path=/validate/x"));
			// /validate/x matched the wildcard handler, but /other has no handler and gets 404.
			assertEquals(404, get(19510, "/other").getResponseCode());
			assertEquals(200, get(19510, "/shutdown").getResponseCode());
			// The /shutdown answer arrives before the process ends, so up to 10 seconds are
			// allowed for the exit.
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}

		p = startDemo(19511);
		try {
			try (OutputStream stdin = p.getOutputStream()) {
				// Closing stdin right after the newline is the second stop path; no HTTP request
				// is made.
				stdin.write('\n');
			}
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
	}
}

/*
 * Runs DraretraUtils.DoNetworkCall end to end against the stub file-store server, which start
 * launches as a separate JVM on a free loopback port, with a temporary store directory and log.
 * The native library loaded first calls back into report, so call resets reports and abortAt
 * before each network call, and tests then compare the recorded (what, done, total) triples with
 * the expected sequence. The tests cover an upload and download round trip with a chunked reply,
 * aborting from the callback, server error codes, transport failures and the end-of-stream guard
 * of DoneHandlerInputStream.
 */
package com.draretra.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DraretraUtilsTest
{
	@TempDir
	static Path tmp;
	static Process server;
	static String base;
	/**
	 * Static and shared by all tests, so only call's clear keeps one call's reports apart from the
	 * next.
	 */
	static final List<List<Long>> reports = new ArrayList<>();
	// index of the report that native_callback answers nonzero, -1 for none
	static int abortAt = -1;

	// called by the test library's native_callback
	static int report(int what, long done, long total)
	{
		reports.add(List.of((long) what, done, total));
		// Compares the index of the entry just added: abortAt 5 makes the sixth report return 1,
		// which is why nonzeroCallbackAborts then sees six entries.
		return reports.size() - 1 == abortAt ? 1 : 0;
	}

	/**
	 * Port 0 lets the system pick a free port; the socket closes on return, so nothing listens
	 * there afterwards.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		System.load(new File("target/libcallback.so").getAbsolutePath());
		int port = freePort();
		base = "http://127.0.0.1:" + port;
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DraretraServer.java",
			"" + port, "secret", tmp.resolve("store").toString())
			.redirectOutput(tmp.resolve("log").toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Polls every 100 ms until the server accepts a connection, rethrowing the last failure
		// after 301 attempts, about 30 seconds.
		for (int i = 0; ; i++)
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (Exception e)
			{
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stop()
	{
		server.destroy();
	}

	static DraretraHTTPResponse call(String url, String method, String pwd, String post, String get, int abort)
	{
		reports.clear();
		abortAt = abort;
		// The "base" value and the final 1 are the same for every test; the server logs the filter
		// base, which uploadThenDownload checks.
		return DraretraUtils.DoNetworkCall(url, method, pwd, "base", post, get, 1);
	}

	static List<List<Long>> phase(long what)
	{
		List<List<Long>> expected = new ArrayList<>();
		// For a 20000-byte transfer the expected done values rise by 3000, 6000, 9000 and then the
		// remaining 2000, each with total 20000.
		for (long done : new long[] {0, 3000, 9000, 18000, 20000})
			expected.add(List.of(what, done, 20000L));
		return expected;
	}

	@Test
	void uploadThenDownload() throws Exception
	{
		byte[] data = new byte[20000];
		new Random(1).nextBytes(data);
		Files.write(tmp.resolve("up"), data);
		DraretraHTTPResponse r = call(base + "/f", "POST", "secret", tmp + "/up", null, -1);
		assertEquals(200, r.getStatusCode());
		assertEquals(-1, r.getErrorCode());
		List<List<Long>> expected = phase(2);
		// The upload expects its kind 2 progress entries before one (3, 0, 0) entry, while the
		// download at 151 expects that entry first.
		expected.add(List.of(3L, 0L, 0L));
		assertEquals(expected, reports);
		assertTrue(Files.readString(tmp.resolve("log")).contains("POST /f base"));

		r = call(base + "/f", "GET", "secret", null, tmp + "/down", -1);
		assertEquals(200, r.getStatusCode());
		assertEquals(-1, r.getErrorCode());
		expected = phase(4);
		expected.add(0, List.of(3L, 0L, 0L));
		assertEquals(expected, reports);
		assertArrayEquals(data, Files.readAllBytes(tmp.resolve("down")));

		// A response length of 0 makes HttpServer send a chunked body, so this download gets no
		// Content-Length.
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", x ->
		{
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(data);
			x.close();
		});
		chunked.start();
		call("http://127.0.0.1:" + chunked.getAddress().getPort() + "/f", "GET", null, null, tmp + "/chunked", -1);
		chunked.stop(0);
		assertArrayEquals(data, Files.readAllBytes(tmp.resolve("chunked")));
	}

	@Test
	void nonzeroCallbackAborts() throws Exception
	{
		Files.write(tmp.resolve("big"), new byte[20000]);
		// abortAt 0 stops the upload at its first report, giving status 0 and a single entry.
		assertEquals(0, call(base + "/a", "POST", "secret", tmp + "/big", null, 0).getStatusCode());
		assertEquals(1, reports.size());
		assertEquals(0, call(base + "/a", "POST", "secret", tmp + "/big", null, 5).getStatusCode());
		assertEquals(6, reports.size());
		Files.write(tmp.resolve("store/a"), new byte[20000]);
		// Aborting a download at the second report still leaves status 200.
		assertEquals(200, call(base + "/a", "GET", "secret", null, tmp + "/a", 1).getStatusCode());
		assertEquals(2, reports.size());
	}

	@Test
	void serverFailuresGiveStatusAndErrorCode() throws Exception
	{
		DraretraHTTPResponse r = call(base + "/f", "GET", "wrong", null, null, -1);
		assertEquals(401, r.getStatusCode());
		assertEquals(1, r.getErrorCode());
		r = call(base + "/missing", "GET", "secret", null, tmp + "/404", -1);
		assertEquals(404, r.getStatusCode());
		assertEquals(2, r.getErrorCode());
		assertEquals("not found\n", Files.readString(tmp.resolve("404")));
	}

	@Test
	void transportFailuresGiveStatusAndTrace() throws Exception
	{
		// 0x100 is the status expected for a malformed URL and 456 for a refused connection, each
		// with the exception text attached.
		DraretraHTTPResponse r = call("no url", "GET", null, null, null, -1);
		assertEquals(0x100, r.getStatusCode());
		assertTrue(r.getJavaExceptionString().contains("MalformedURLException"));
		r = call("http://127.0.0.1:" + freePort() + "/f", "GET", null, null, null, -1);
		assertEquals(456, r.getStatusCode());
		assertTrue(r.getJavaExceptionString().contains("ConnectException"));
	}

	@Test
	void doneHandlerInputStreamStopsReadingAfterEnd() throws Exception
	{
		int[] reads = {0};
		// The wrapped stream is empty and counts its reads, so the second read must return -1
		// without reading it again.
		DraretraUtils.DoneHandlerInputStream in = new DraretraUtils.DoneHandlerInputStream(new ByteArrayInputStream(new byte[0])
		{
			@Override
			public synchronized int read(byte[] b, int off, int len)
			{
				reads[0]++;
				return super.read(b, off, len);
			}
		});
		byte[] buf = new byte[10];
		assertEquals(-1, in.read(buf, 0, 10));
		assertEquals(-1, in.read(buf, 0, 10));
		assertEquals(1, reads[0]);
	}
}

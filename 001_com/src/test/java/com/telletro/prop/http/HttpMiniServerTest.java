/*
 * Exercises HttpMiniServer and HttpMiniClient over a real local socket, with listeners that answer
 * only POST. The first test checks the status, body and Content-Length of the replies a client
 * gets back. The second feeds one URI on standard input to HttpMiniClient.main and checks that it
 * prints the whole status text and ends when input runs out.
 */
package com.telletro.prop.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

public class HttpMiniServerTest {

	@Test
	public void postIsAnsweredWithWhatTheListenerComputed() throws Exception {
		int port;
		// Opening and closing a socket on port 0 finds a free port for the server.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		HttpMiniServer server = new HttpMiniServer(port, new HttpMiniServerListener() {
			public HttpMiniResponse doPost(String uri, String body) {
				// The reply echoes the URI and the upper-cased body, so each request's answer can
				// be predicted.
				return new HttpMiniResponseImpl(200, "OK", uri + ":" + body.toUpperCase(), null);
			}
			public HttpMiniResponse doGet(String uri) {
				return null;
			}
			public HttpMiniResponse doPut(String uri, String body) {
				return null;
			}
		});
		HttpMiniClient client = new HttpMiniClient("localhost", port);
		try {
			HttpMiniResponse response = client.doPost("/orders/new", "buy 100");
			assertEquals(200, response.getResponseCode());
			assertEquals("/orders/new:BUY 100", response.getBody());
			Map headers = response.getHeaders();
			// "/orders/new" (11 characters) plus ":" plus "BUY 100" (7 characters) gives a body of
			// 19 characters.
			assertEquals("19", headers.get("Content-Length"));
			assertEquals("/second:", client.doPost("/second", "").getBody());
			// The header map taken from the first response must keep its value after the client
			// makes another request.
			assertEquals("19", headers.get("Content-Length"));
		} finally {
			client.close();
			server.close();
		}
	}

	@Test
	public void clientMainShowsWholeStatusTextAndStopsAtEndOfInput() throws Exception {
		HttpMiniServer server = new HttpMiniServer(7000, new HttpMiniServerListener() {
			public HttpMiniResponse doPost(String uri, String body) {
				return new HttpMiniResponseImpl(404, "Not Found", "no " + uri, null);
			}
			public HttpMiniResponse doGet(String uri) {
				return null;
			}
			public HttpMiniResponse doPut(String uri, String body) {
				return null;
			}
		});
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard input holds one URI line and then ends; standard output is captured with
		// autoflush so everything main prints lands in printed.
		System.setIn(new ByteArrayInputStream("/missing\n".getBytes()));
		System.setOut(new PrintStream(printed, true));
		Thread main = new Thread() {
			public void run() {
				try {
					HttpMiniClient.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// As a daemon, a hanging main thread cannot keep the JVM alive; join waits at most 10
		// seconds.
		main.setDaemon(true);
		try {
			main.start();
			main.join(10000);
		} finally {
			// Streams are restored before any assertion, so a failure does not leave System.in and
			// System.out redirected.
			System.setIn(in);
			System.setOut(out);
			server.close();
		}
		assertFalse("main did not stop at the end of input", main.isAlive());
		// The expected text holds both the code 404 and the whole reason phrase "Not Found".
		assertTrue(printed.toString(), printed.toString().contains("Response:404 Not Found"));
	}
}

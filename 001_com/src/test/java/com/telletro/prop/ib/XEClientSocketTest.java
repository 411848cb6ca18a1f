/*
 * Runs XEClientSocket against a plain ServerSocket standing in for its peer and checks that every
 * registered wrapper receives each decoded message. The peer reads the client id line, writes two
 * text messages and then closes. Each Recorder queues the callbacks it gets, so the test can wait
 * for them in order.
 */
package com.telletro.prop.ib;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class XEClientSocketTest {

	/** An EWrapper that records the calls the test looks at. */
	static class Recorder extends DispatchWrapperImpl {
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

		@Override
		public void nextValidId(int orderId) {
			calls.add("nextValidId " + orderId);
		}

		@Override
		public void tickPrice(int tickerId, int field, double price, int canAutoExecute) {
			calls.add("tickPrice " + tickerId + " " + field + " " + price);
		}

		@Override
		public void connectionClosed() {
			calls.add("connectionClosed");
		}

		/**
		 * Waits up to 10 seconds for the next recorded call and gives null on timeout.
		 */
		String next() throws InterruptedException {
			return calls.poll(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void everyWrapperGetsWhatTwsSends() throws Exception {
		Recorder first = new Recorder(), second = new Recorder(), late = new Recorder();
		try (ServerSocket tws = new ServerSocket(0)) {
			XEClientSocket client = new XEClientSocket(first);
			client.addWrapper(second);
			client.eConnect("localhost", tws.getLocalPort(), 7);
			try (Socket peer = tws.accept()) {
				// The first line the client sends is its client id, 7.
				assertEquals("7", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
				OutputStream out = peer.getOutputStream();
				out.write("nextValidId 42\ntickPrice 3 4 101.5 1\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				for (Recorder r : new Recorder[] { first, second }) {
					// Each wrapper sees nextValidId 0 before the 42 sent by the peer.
					assertEquals("nextValidId 0", r.next());
					assertEquals("nextValidId 42", r.next());
					assertEquals("tickPrice 3 4 101.5", r.next());
				}
				client.addWrapper(late);
				// A wrapper added after the messages is handed the last id, 42, at once.
				assertEquals("nextValidId 42", late.next());
			}
			// Closing the peer socket at the end of the inner try must make the client report
			// connectionClosed.
			assertEquals("connectionClosed", first.next());
			assertEquals(7, client.getClientId());
		}
	}
}

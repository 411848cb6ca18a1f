/*
 * Tests the reconnecting StreamBaseClient wrapper and SBClientModel against a local server on a
 * free port. The delegates record callbacks in a queue or count down latches, and the tests poll
 * them with timeouts, so what is checked is the order of connected, dequeued tuples, throwables
 * and disconnected. Servers are closed in finally blocks whatever the outcome.
 */
package com.telletro.prop.streambase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.streambase.sb.StandInServer;
import com.streambase.sb.client.DequeueResult;
import com.streambase.sb.client.StreamBaseURI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

public class StreamBaseClientTest {

	@Test
	public void delegateGetsTheTuplesAndTheClientReconnectsWhenTheServerIsBack() throws Exception {
		// Port 0 picks a free port; the chosen one is kept so a second server can later start on
		// the same port.
		StandInServer server = new StandInServer(0);
		int port = server.getPort();
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		StreamBaseClient client = new StreamBaseClient("sb://localhost:" + port, new StreamBaseClientDelegate() {
			public void handleDequeue(DequeueResult dr) {
				events.add(dr.toString());
			}
			public void connected(com.streambase.sb.client.StreamBaseClient cl) {
				events.add("connected");
			}
			// Each throwable is recorded with its text, so the loop below can skip it.
			public boolean handleThrowable(Throwable t) {
				events.add("throwable " + t);
				return true;
			}
			public void disconnected(long retryAt) {
				events.add("disconnected");
			}
			public void doneProcessing() {
			}
		}, 200);
		client.start();
		try {
			assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
			server.send("IBM,101.5");
			// The server's comma-separated line arrives as one tuple, printed in brackets.
			assertEquals("[IBM,101.5]", events.poll(10, TimeUnit.SECONDS));
			server.close();
			String event;
			// Any number of throwables may come first; they are skipped until the first other
			// event, which must be disconnected.
			while ((event = events.poll(10, TimeUnit.SECONDS)) != null && event.startsWith("throwable"))
				; // a reconnect that meets the closing server is reported, then a disconnect
			assertEquals("disconnected", event);
			// The new server takes the old port, so the client's unchanged URI reaches it.
			server = new StandInServer(port);
			// Repeated disconnected events from failed retries are skipped until connected
			// arrives.
			while ("disconnected".equals(event = events.poll(10, TimeUnit.SECONDS)))
				;
			assertEquals("connected", event);
			server.send("MSFT,30.25");
			assertEquals("[MSFT,30.25]", events.poll(10, TimeUnit.SECONDS));
		} finally {
			client.stop();
			server.close();
		}
	}

	@Test
	public void clientModelListsTheServersLiveConnections() throws Exception {
		StandInServer server = new StandInServer(0);
		String uri = "sb://localhost:" + server.getPort();
		// A plain library client connects before the model is made, and is expected as the first
		// row.
		com.streambase.sb.client.StreamBaseClient dequeuer = new com.streambase.sb.client.StreamBaseClient(new StreamBaseURI(uri));
		SBClientModel model = new SBClientModel(uri);
		// Opens on the model's first table change, after which its rows are read.
		final CountDownLatch changed = new CountDownLatch(1);
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				changed.countDown();
			}
		});
		try {
			assertTrue(changed.await(30, TimeUnit.SECONDS));
			List<String> rows = new ArrayList<String>();
			// Columns 0, 2 and 3 are id, type and Connected; column 1, peer, is left out of the
			// check.
			for (int r = 0; r < model.getRowCount(); r++)
				rows.add(model.getValueAt(r, 0) + " " + model.getValueAt(r, 2) + " " + model.getValueAt(r, 3));
			assertEquals("[id, peer, type, Connected]", Arrays.toString(model.columns));
			assertEquals("[1 dequeue Yes, 2 admin Yes]", rows.toString());
		} finally {
			model.close();
			model.cancel();
			dequeuer.close();
			server.close();
		}
	}

	@Test
	public void delegateMayStopTheClientFromItsOwnCallback() throws Exception {
		StandInServer server = new StandInServer(0);
		final CountDownLatch done = new CountDownLatch(1);
		// One-element array, so the anonymous delegate can reach the client created after it.
		final StreamBaseClient[] client = new StreamBaseClient[1];
		client[0] = new StreamBaseClient("sb://localhost:" + server.getPort(), new StreamBaseClientDelegate() {
			public void handleDequeue(DequeueResult dr) {
			}
			public void connected(com.streambase.sb.client.StreamBaseClient cl) {
				// stop is called from inside the connected callback itself.
				client[0].stop();
			}
			public boolean handleThrowable(Throwable t) {
				return true;
			}
			public void disconnected(long retryAt) {
			}
			public void doneProcessing() {
				done.countDown();
			}
		}, 200);
		client[0].start();
		try {
			// doneProcessing must still arrive within ten seconds after stop was called from the
			// callback.
			assertTrue(done.await(10, TimeUnit.SECONDS));
		} finally {
			server.close();
		}
	}
}

/*
 * The test starts an in-memory HSQLDB server on a free port and fills a pool with two connections
 * to it. It then checks that both connections are handed out separately, that a third request
 * blocks until a connection is freed from another thread, and that a row written through one
 * connection is read through the other. Finally it shuts down the database through a pooled
 * connection and waits for the server to report the shutdown state.
 */
package com.telletro.prop.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;

import org.hsqldb.Server;
import org.junit.Test;

/**
 * A Hypersonic server on a free localhost port, reached through a
 * {@link ConnectionPool}.
 */
public class DatabaseTest {

	@Test
	public void serverPoolAndShutdown() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed again before the
		// server binds the port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Server server = HypersonicDatabase.createServer("mem:pooled", "pooled", "SA", "", port);
		try {
			final ConnectionPool pool = new ConnectionPool();
			// Two connections, so the pool is exhausted once a and b are in use.
			for (int i = 0; i < 2; i++) {
				pool.addConnection(HypersonicDatabase.getConnection("jdbc:hsqldb:hsql://localhost:" + port + "/pooled", "SA", ""));
			}
			final Connection a = pool.useConnection();
			Connection b = pool.useConnection();
			assertNotSame(a, b);
			a.createStatement().execute("CREATE TABLE t (x INT)");
			a.createStatement().execute("INSERT INTO t VALUES (7)");

			// Another thread frees a after 200 ms, while the main thread is blocked in
			// useConnection with both connections taken.
			Thread freer = new Thread(() -> {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				pool.freeConnection(a);
			});
			freer.start();
			// The pool can only return a, the one connection that was freed.
			assertSame(a, pool.useConnection()); // waits for the freed one
			freer.join();

			// b reads the table and row written through a, because both are connected to the same
			// server database.
			ResultSet rs = b.createStatement().executeQuery("SELECT x FROM t");
			rs.next();
			assertEquals(7, rs.getInt(1));
			pool.freeConnection(b);
			pool.freeConnection(a);
			HypersonicDatabase.shutdown(a);
			pool.closeAll();
			// The server changes state after the shutdown, possibly later, so it is polled every
			// 50 ms for up to 10 s.
			long deadline = System.currentTimeMillis() + 10000L;
			while (server.getState() != 16 && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertEquals(16, server.getState()); // SERVER_STATE_SHUTDOWN once its only database is shut down
		} finally {
			// stop runs in finally, so a failed assertion does not leave the port held.
			server.stop();
		}
	}
}

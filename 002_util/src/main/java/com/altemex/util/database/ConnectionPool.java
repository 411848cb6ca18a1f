/*
 * Lends out a fixed set of JDBC connections that the caller adds. useConnection moves one from the
 * available set to the in-use set, and freeConnection moves it back and wakes waiters. Every
 * public method synchronizes on the pool, which is also the monitor for wait and notifyAll.
 */
package com.altemex.util.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ConnectionPool {

	private Set<Connection> available;
	private Set<Connection> inuse;

	public ConnectionPool() {
		available = new HashSet<Connection>();
		inuse = new HashSet<Connection>();
	}

	public synchronized void addConnection(Connection conn) {
		available.add(conn);
		notifyAll();
	}

	public synchronized Connection useConnection() throws InterruptedException {
		// Waits in 5-second steps while others hold every connection; when no connection exists at
		// all, it throws instead of waiting forever.
		while (available.isEmpty()) {
			if (inuse.isEmpty())
				throw new RuntimeException("No connections are available.");
			else
				wait(5000);
		}
		Connection c = available.iterator().next();
		available.remove(c);
		inuse.add(c);
		return c;
	}

	private static final void reset(Connection c) throws SQLException {
		c.clearWarnings();
	}

	public synchronized void freeConnection(Connection conn) {
		if (!inuse.remove(conn))
			throw new RuntimeException("Connection freed not from this ConnectionPool");
		available.add(conn);
		notifyAll();
	}

	public synchronized void closeAll() throws InterruptedException, SQLException {
		// Blocks until every borrowed connection is returned, then closes the idle ones; they
		// remain in the available set.
		while (!inuse.isEmpty())
			wait();
		for (Connection c : available)
			c.close();
	}

}

/*
 * Lends connections from an available set and tracks them in an in-use set until they are freed.
 * Every method synchronizes on the pool, and freeing wakes waiters through notifyAll.
 */
package com.telletro.prop.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ConnectionPool
{
	private Set<Connection> available = new HashSet<Connection>();
	private Set<Connection> inuse = new HashSet<Connection>();
	
	public synchronized void addConnection(Connection conn)
	{
		available.add(conn);
		notifyAll();
	}
	
	public synchronized Connection useConnection() throws InterruptedException
	{
		while(available.isEmpty())
		{
			// If nothing is in use either, no connection can come back, so it fails instead of
			// waiting; otherwise each wait is capped at 5 seconds and the loop checks again.
			if (inuse.isEmpty())
			{
				throw new RuntimeException("No connections are available.");
			}
			wait(5000);
		}
		Connection c = available.iterator().next();
		available.remove(c);
		inuse.add(c);
		return c;
	}
	
	private final static void reset(Connection c) throws SQLException
	{
		c.clearWarnings();
	}
	
	public synchronized void freeConnection(Connection conn)
	{
		if (inuse.remove(conn))
		{
			available.add(conn);
			notifyAll();
		}
		else
		{
			throw new RuntimeException("Connection freed not from this ConnectionPool");
		}
	}
	
	public synchronized void closeAll() throws InterruptedException, SQLException
	{
		// Waits until every connection has been freed, then closes the available ones.
		while(!inuse.isEmpty())
		{
			wait();
		}
		for(Connection c : available)
		{
			c.close();
		}
	}
}

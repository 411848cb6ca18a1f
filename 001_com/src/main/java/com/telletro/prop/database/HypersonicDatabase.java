/*
 * Helpers for HSQLDB. They start a network server for one database, open JDBC connections and send
 * SHUTDOWN. They can also register a JVM shutdown hook that shuts down and closes a given
 * connection when the process exits.
 */
package com.telletro.prop.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hsqldb.Server;

public class HypersonicDatabase
{
	/**
	 * Body of the shutdown hook; SQL errors are printed rather than thrown, since nothing can
	 * catch them during exit.
	 */
	private static class HypersonicDatabaseShutdown implements Runnable
	{
		private Connection connection;

		HypersonicDatabaseShutdown(Connection connection)
		{
			this.connection = connection;
		}

		private void close()
		{
			if (connection != null)
			{
				try
				{
					System.err.println("Shutting down the database.");
					shutdown(connection);
					connection.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}

		public void run()
		{
			close();
		}
	}

	public final static Server createServer(String database, String dbname, String user, String password, int port)
	{
		Server server = new Server();
		server.setSilent(true);
		// Maps server slot 0 to the given database path and to the name that clients use in their
		// URL.
		server.putPropertiesFromString("database.0=" + database + ";dbname.0=" + dbname);
		// A port of zero or less leaves the server's default port in place.
		if (port > 0)
		{
			server.setPort(port);
		}
		server.setLogWriter(null);
		server.setErrWriter(null);
		server.start();
		// Any state other than 1 counts as a failed start, and the server's error is printed if it
		// has one.
		if (server.getState() != 1)
		{
			if (server.getServerError() != null)
			{
				server.getServerError().printStackTrace();
			}
			throw new RuntimeException("Hypersonic Database is not started! (" + server.getStateDescriptor() + ")");
		}
		return server;
	}

	public final static void shutdown(Connection connection) throws SQLException
	{
		Statement stmt = connection.createStatement();
		// After SHUTDOWN the database is closed, so the connection can serve no further
		// statements.
		stmt.execute("SHUTDOWN");
		stmt.close();
	}

	public final static Connection getConnection(String database, String user, String password) throws ClassNotFoundException, SQLException
	{
		Properties properties = new Properties();
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		// Loading the driver class registers it with DriverManager before connecting.
		Class.forName("org.hsqldb.jdbcDriver");
		return DriverManager.getConnection(database, properties);
	}

	public static final void addShutdownHandler(Connection connection)
	{
		Runtime.getRuntime().addShutdownHook(new Thread(new HypersonicDatabaseShutdown(connection)));
	}

}

/*
 * Starts an HSQLDB server through reflection, so the HSQLDB classes are needed only at run time,
 * and opens JDBC connections to it. shutdown issues the SQL SHUTDOWN statement. addShutdownHandler
 * registers a JVM shutdown hook that runs it and closes the connection. main shows the order:
 * start the server, connect, then shut down.
 */
package com.altemex.util.database;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class HypersonicDatabase {

	/**
	 * Runnable for the shutdown hook, holding the connection given at registration.
	 */
	private static class HypersonicDatabaseShutdown implements Runnable {

		private Connection connection;

		HypersonicDatabaseShutdown(Connection connection) {
			this.connection = connection;
		}

		/**
		 * A null connection makes this a no-op; SQL errors are printed instead of thrown, because
		 * the hook has no caller to receive them.
		 */
		private void close() {
			if (connection != null) {
				try {
					System.err.println("Shutting down the database.");
					HypersonicDatabase.shutdown(connection);
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			close();
		}

	}

	public static final Object createServer(String database, String dbname, String user, String password, int port) {
		// Every reflection failure is rethrown wrapped in RuntimeException, so callers see only
		// unchecked exceptions.
		try {
			Class<?> Server = Class.forName("org.hsqldb.Server");
			Object server = Server.newInstance();
			Server.getMethod("setSilent", boolean.class).invoke(server, true);
			// Serves a single database: the path in database is published under the name dbname as
			// entry 0.
			Server.getMethod("putPropertiesFromString", String.class).invoke(server, new StringBuilder("database.0=").append(database).append(";dbname.0=").append(dbname).toString());
			// A port of zero or below leaves the server's own port setting in place.
			if (port > 0)
				Server.getMethod("setPort", int.class).invoke(server, port);
			// Null writers turn off server log and error output, alongside setSilent.
			Server.getMethod("setLogWriter", PrintWriter.class).invoke(server, (PrintWriter) null);
			Server.getMethod("setErrWriter", PrintWriter.class).invoke(server, (PrintWriter) null);
			Server.getMethod("start").invoke(server);
			// Any state other than 1 after start counts as failure; the server's stored error is
			// printed before the exception is thrown.
			if ((Integer) Server.getMethod("getState").invoke(server) != 1) {
				Throwable t = (Throwable) Server.getMethod("getServerError").invoke(server);
				if (t != null)
					t.printStackTrace();
				throw new RuntimeException(new StringBuilder("Hypersonic Database is not started! (").append(Server.getMethod("getStateDescriptor").invoke(server)).append(")").toString());
			}
			return server;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Issues SHUTDOWN on the given connection; closing the connection is left to the caller, as
	 * the shutdown hook does.
	 */
	public static final void shutdown(Connection connection) throws SQLException {
		Statement stmt = connection.createStatement();
		stmt.execute("SHUTDOWN");
		stmt.close();
	}

	/**
	 * database is a JDBC URL such as the jdbc:hsqldb:file: form used in main; loading the driver
	 * class first makes it known to DriverManager.
	 */
	public static final Connection getConnection(String database, String user, String password) throws ClassNotFoundException, SQLException {
		Properties properties = new Properties();
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		Class.forName("org.hsqldb.jdbcDriver");
		return DriverManager.getConnection(database, properties);
	}

	/**
	 * The hook thread runs when the JVM terminates, issuing SHUTDOWN and then closing the
	 * connection.
	 */
	public static final void addShutdownHandler(Connection connection) {
		Runtime.getRuntime().addShutdownHook(new Thread(new HypersonicDatabaseShutdown(connection)));
	}

	/**
	 * Connects through a file URL that names the same path given to the server, then shuts that
	 * database down; the returned server object is not kept.
	 */
	public static void main(String[] args) throws ClassNotFoundException, SQLException {
		createServer("sampledb", "sampledb", "sa", "", 0);
		final Connection conn = getConnection("jdbc:hsqldb:file:sampledb", "sa", "");
		shutdown(conn);
	}

}

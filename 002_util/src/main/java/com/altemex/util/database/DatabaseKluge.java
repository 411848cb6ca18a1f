/*
 * Static helpers that open a JDBC connection. The Driver choice loads one of two driver classes
 * and picks the matching URL. The User choice picks fixed credentials or integrated security, and
 * an optional flag adds cursor properties. The shorter overloads fill in a default application
 * name, driver and cursor flag, and all of them end in the four-argument method.
 */
package com.altemex.util.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseKluge {

	public static enum User {
		TrdRead, Sa, Trusted
	}

	public static enum Driver {
		jTDS, Microsoft
	}

	private DatabaseKluge() {

	}

	/**
	 * Supplies a fixed application name; the shorter overloads also default to Driver.Microsoft,
	 * and the one-argument form turns server-side cursors off.
	 */
	public static final Connection getConnection(User user, Driver driv, boolean useServerSideCursors) throws SQLException, ClassNotFoundException {
		return getConnection("Default DatabaseKluge", user, driv, useServerSideCursors);
	}

	public static final Connection getConnection(User user, boolean useServerSideCursors) throws SQLException, ClassNotFoundException {
		return getConnection(user, Driver.Microsoft, useServerSideCursors);
	}

	public static final Connection getConnection(User user) throws SQLException, ClassNotFoundException {
		return getConnection(user, Driver.Microsoft, false);
	}

	public static final Connection getConnection(String appName, User user, Driver driv, boolean useServerSideCursors) throws SQLException, ClassNotFoundException {
		// Class.forName loads the driver class before DriverManager is asked for a connection; it
		// throws ClassNotFoundException when that class is absent.
		switch (driv) {
		case jTDS:
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			break;
		case Microsoft:
		default:
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			break;
		}

		Properties props = new Properties();
		// The caller's label is sent as the appName connection property.
		props.put("appName", appName);
		switch (user) {
		case Sa:
			props.put("user", "sa");
			props.put("password", "PASSWORD_PLACEHOLDER");
			break;
		case Trusted:
			props.put("integratedSecurity", "true");
			break;
		case TrdRead:
		default:
			props.put("user", "trd_read");
			props.put("password", "PASSWORD_PLACEHOLDER");
			break;
		}
		// Cursor properties are added only on request, and both keys go to whichever driver is
		// chosen.
		if (useServerSideCursors) {
			props.put("selectMethod", "cursor");
			props.put("useCursors", "true");
		}
		Connection conn;
		// The URL follows the same driver choice as the class loaded above, so the driver and the
		// URL prefix stay paired.
		switch (driv) {
		case jTDS:
			conn = DriverManager.getConnection("jdbc:jtds:sqlserver://db.example", props);
			break;
		case Microsoft:
		default:
			conn = DriverManager.getConnection("jdbc:sqlserver://db.example", props);
			break;
		}
		return conn;
	}

}

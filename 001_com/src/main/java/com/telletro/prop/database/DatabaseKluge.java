/*
 * Opens SQL Server JDBC connections to a fixed host, using either the jTDS driver or the Microsoft
 * driver and one of three login modes. The shorter getConnection overloads fill in the Microsoft
 * driver, no server-side cursors and a default application name. Each of them ends in the
 * four-argument version, which loads the driver class, builds the connection properties and then
 * connects with the URL for that driver.
 */
package com.telletro.prop.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseKluge
{
	public enum Driver
	{
		jTDS,
		Microsoft
	}

	public enum User
	{
		TrdRead,
		Sa,
		Trusted
	}

	/**
	 * Only static methods are offered, so no instances are made.
	 */
	private DatabaseKluge()
	{
	}

	public final static Connection getConnection(User user, Driver driv, boolean useServerSideCursors) throws SQLException, ClassNotFoundException
	{
		return getConnection("Default DatabaseKluge", user, driv, useServerSideCursors);
	}

	public final static Connection getConnection(User user, boolean useServerSideCursors) throws SQLException, ClassNotFoundException
	{
		return getConnection(user, Driver.Microsoft, useServerSideCursors);
	}

	public final static Connection getConnection(User user) throws SQLException, ClassNotFoundException
	{
		return getConnection(user, Driver.Microsoft, false);
	}

	public final static Connection getConnection(String appName, User user, Driver driv, boolean useServerSideCursors) throws SQLException, ClassNotFoundException
	{
		switch (driv)
		{
			case jTDS:
				// Loading the class lets the driver register with DriverManager before the connect
				// call.
				Class.forName("net.sourceforge.jtds.jdbc.Driver");
				break;
			default:
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				break;
		}
		Properties props = new Properties();
		props.put("appName", appName);
		// TrdRead takes the default branch with the read-only account; Trusted sets
		// integratedSecurity and sends no user or password.
		switch (user)
		{
			case Sa:
				props.put("user", "sa");
				props.put("password", "<password>");
				break;
			case Trusted:
				props.put("integratedSecurity", "true");
				break;
			default:
				props.put("user", "readonly_user");
				props.put("password", "<password>");
				break;
		}
		if (useServerSideCursors)
		{
			// Both cursor properties are set whichever driver is chosen; each driver reads its own
			// property name.
			props.put("selectMethod", "cursor");
			props.put("useCursors", "true");
		}

		Connection conn;
		switch (driv)
		{
			case jTDS:
				conn = DriverManager.getConnection("jdbc:jtds:sqlserver://sqlserver.example", props);
				break;
			default:
				conn = DriverManager.getConnection("jdbc:sqlserver://sqlserver.example", props);
				break;
		}
		return conn;
	}
}

package com.telletro.prop.gui;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetViewer {

	/**
	 * Loads the result set into the view and returns the number of rows loaded.
	 */
	int useResultSet(ResultSet results) 
		throws SQLException, ClassNotFoundException, InterruptedException;
	
	/** 
	 * Return true if the data structure that {@link #useResultSet(ResultSet)} 
	 * generates needs to be closed (e.g. a JDBC result set).
	 */
	boolean willCloseResultSet();
		
	/**
	 * Call to inform underlying table model that this model is being discarded.
	 */
	void releaseResults();
	
	/**
	 * Shows the failure to the user instead of a result.
	 */
	void setError(SQLException error);
	
	void setMessage(String message);
}

package com.altemex.util.gui;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Implemented by classes that consume a ResultSet as part of a UI
 */
public interface ResultSetViewer {
    
    /**
     * Will use the result set and return the number of rows in the result set.
     * @return the number of rows in the result set
     */ 
    int useResultSet(ResultSet rs) throws SQLException, ClassNotFoundException, InterruptedException;
    
    /**
     * Reports whether the viewer closes the ResultSet given to useResultSet.
     */
    boolean willCloseResultSet();
    
    void setError(SQLException e);
    
    void setMessage(String msg);
    
    void releaseResults();    
}

/*
 * Base for a table model shown in one of three states. In Data, the row count, values and editing
 * go to subclass hooks. In Message or Error, the table shows one column and one row holding a
 * single string. useResultSet reads a JDBC result set's metadata, rebuilds column classes, class
 * names and headers when they differ, and fires a structure or data change. It then hands the rows
 * to useResultSetData. setMessage and setError swap in shared one-column arrays.
 */
package com.altemex.util.model.table;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class AbstractResultSetTableModel extends AbstractTableModel implements ResultSetTableModel {

	public static enum State { Error, Message, Data };
	
	private Class[] types = new Class[0];
	private String[] typeNames = new String[0];
	private String[] columnHeaders = new String[0];
	private int columnCount = 0;
	
	/**
	 * Text returned for every cell while in the Message or Error state.
	 */
	private String singleValue;
	
	/**
	 * Shared one-column arrays. setMessage, setError and useResultSet test them by identity to
	 * tell which layout is showing, so their contents must never be overwritten.
	 */
	private static final Class[] errorTypes = new Class[] { String.class };
	private static final String[] errorTypeNames = new String[] { String.class.getName() };
	private static final String[] errorColumnHeaders = new String[] { "Error" };
	
	private static final Class[] msgTypes = new Class[] { String.class };
	private static final String[] msgTypeNames = new String[] { String.class.getName() };
	private static final String[] msgColumnHeaders = new String[] { "" };
	
	private State state = State.Data;
	

	public synchronized int getColumnCount() {
		return columnCount;
	}

	public String getColumnName(int columnIndex) {
		return columnHeaders[ columnIndex ];
	}

	public synchronized Class<?> getColumnClass(int columnIndex) {
		return types[ columnIndex ];
	}
	
	abstract protected boolean _isCellEditable( int rowIndex, int columnIndex );

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		switch( state ) {
			case Error:
				return false;
			case Message:
				return false;
			case Data:
			default:
				return _isCellEditable( rowIndex, columnIndex );
		}
	}
	
	protected abstract void reset();
	
	protected abstract int useResultSetData( ResultSet rs ) throws SQLException, InterruptedException;
	
	protected abstract int _getRowCount();

	public int getRowCount() {
		switch( state ) {
			case Error:
				return 1;
			case Message:
				return 1;
			case Data:
				return _getRowCount();
			default:
				return 0;
		}
	}

	protected abstract Object _getValueAt( int rowIndex, int columnIndex );
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch( state ) {
			case Error:
				return singleValue;
			case Message:
				return singleValue;
			case Data:
				return _getValueAt( rowIndex, columnIndex );
			default:
				return null;
		}	
	}
	
	protected abstract void _setValueAt( Object value, int rowIndex, int columnIndex );

	public void setValueAt( Object value, int rowIndex, int columnIndex ) {
		switch ( state ) {
		case Error:
			// do nothing
			break;
		case Message:
			// do nothing
			break;
		case Data:
			_setValueAt( value, rowIndex, columnIndex );
		}
	}
	
	
	
	public void setMessage( String msg ) {
		// The check is by array identity, not by state. A message after a message fires only a
		// data change, because the one-column layout stays the same. Coming from Data or Error, it
		// fires a structure change.
		boolean wasMsg = types == msgTypes;
		synchronized ( this ) {
			columnCount = 1;
			state = State.Message;
			singleValue = msg;
			types = msgTypes;
			typeNames = msgTypeNames;
			columnHeaders = msgColumnHeaders;
		}
		if ( wasMsg )
			fireTableDataChanged();
		else
			fireTableStructureChanged();
	}

	public void setError( SQLException sqle ) {
		boolean wasError = types == errorTypes;
		synchronized ( this ) {
			columnCount = 1;
			state = State.Error;
			singleValue = sqle.getMessage();
			types = errorTypes;
			typeNames = errorTypeNames;
			columnHeaders = errorColumnHeaders;
		}
		if ( wasError )
			fireTableDataChanged();
		else
			fireTableStructureChanged();
	}

	public int useResultSet( ResultSet resultSet ) throws SQLException, ClassNotFoundException, InterruptedException {
		
		// Clears the current thread's interrupt flag so an earlier interrupt does not cut short
		// useResultSetData, which may throw InterruptedException.
		Thread.interrupted();
		
		boolean structureChanged = false;
		ResultSetMetaData metaData = resultSet.getMetaData();
		int myColumnCount = metaData.getColumnCount();
		Class[] myTypes = types;
		String[] myTypeNames = typeNames;
		String[] myColumnHeaders = columnHeaders;
		// With the same column count, the structure counts as changed if any class name or header
		// differs. JDBC metadata columns are numbered from 1.
		if ( myColumnCount == columnCount ) {
			for( int i=0; i < myColumnCount; i++ ) {
				structureChanged = structureChanged || ! typeNames[i].equals(metaData.getColumnClassName(i + 1))
					|| ! columnHeaders[i].equals( metaData.getColumnName( i + 1 ) );
			}
		} else {
			structureChanged = true;
			// Only a larger count needs new arrays. For example, going from 5 columns to 3 reuses
			// the length-5 arrays, and columnCount limits use to the first 3.
			if ( myColumnCount > columnCount ) {
				myTypes = new Class[ myColumnCount ];
				myTypeNames = new String[ myColumnCount ];
				myColumnHeaders = new String[ myColumnCount ];
			}
		}
		
		// reset runs before the switch to Data, so the subclass clears its old rows before they
		// can be shown again.
		reset();
		state = State.Data;
		if ( structureChanged ) {
			// the shared message/error arrays must not be overwritten
			if ( myTypes == msgTypes || myTypes == errorTypes ) {
				myTypes = new Class[ myColumnCount ];
				myTypeNames = new String[ myColumnCount ];
				myColumnHeaders = new String[ myColumnCount ];
			}
			for( int i=0; i < myColumnCount; i++ ) {
				myTypeNames[ i ] = metaData.getColumnClassName( i + 1 );
				// Loads the class named by the driver. A class that cannot be loaded ends the call
				// with ClassNotFoundException.
				myTypes[i] = Class.forName( myTypeNames[i] );
				myColumnHeaders[ i ] = metaData.getColumnName( i + 1 );
			}
			typeNames = myTypeNames;
			types = myTypes;
			columnHeaders = myColumnHeaders;
			columnCount = myColumnCount;
			fireTableStructureChanged();
		} else
			fireTableDataChanged();
		
		// The returned count is whatever the subclass reports for the rows it read.
		int rows = useResultSetData( resultSet );
		
		return rows;
	}
	
}

package com.telletro.prop.model.table;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Abstract TableModel that provides the ability to import data from a ResultSet. This class
 * also provides the ability to display informational messages and Errors, by
 * substituting the table with a single column, single row, 'table' that
 * contains that message.
 */
public abstract class AbstractResultSetTableModel extends
		com.telletro.prop.model.table.AbstractTableModel implements ResultSetTableModel {

	/**
	 * Error and Message show one row and one column holding singleValue; only Data hands rows,
	 * values and edits to the subclass.
	 */
	public static enum State {
		Error, Message, Data
	};

	// ////////////////////////////////////////////////////////////
	// Begin ResultSetTableModel effectively private members //
	// ///////////////////////////////////////////////////////////

	/**
	 * Types of data to be displayed in the table
	 */
	private Class[] types = new Class[0];

	/**
	 * String representation of the type of data to be displayed in the table
	 */
	private String[] typeNames = new String[0];

	/**
	 * Column headers
	 */
	private String[] columnHeaders = new String[0];

	private int columnCount = 0;

	// ///////////////////////////////////////////////////////////
	// End ResultSetTableModel effectively private members //
	// ///////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////
	// Begin state-specific data holder //
	// ////////////////////////////////////////////////////////
	private String singleValue;
	/**
	 * These arrays are shared by every instance. useResultSet detects them by identity and always
	 * allocates fresh arrays instead of writing into them.
	 */
	private static final Class[] errorTypes = { String.class };
	private static final String[] errorTypeNames = { "java.lang.String" };
	private static final String[] errorColumnHeaders = { "Error" };

	private static final Class[] msgTypes = { String.class };
	private static final String[] msgTypeNames = { "java.lang.String" };
	private static final String[] msgColumnHeaders = { "" };

	// ////////////////////////////////////////////////////////
	// End state-specific data holder //
	// ////////////////////////////////////////////////////////

	/**
	 * State of the model
	 */
	private State state = State.Data;

	/**
	 * Returns the number of columns currently displayed
	 */
	public synchronized int getColumnCount() {
		return this.columnCount;
	}

	public String getColumnName(int columnIndex) {
		return this.columnHeaders[columnIndex];
	}

	public synchronized Class<?> getColumnClass(int columnIndex) {
		return this.types[columnIndex];
	}

	protected abstract boolean _isCellEditable(int rowIndex, int columnIndex);

	/**
	 * Returns true for cells that are editable
	 *
	 * @return True for editable cells, false otherwise
	 * @param rowIndex
	 *            Table row whose cell editability is being queried
	 * @param columnIndex
	 *            Table column of the cell whose editability is being queried
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Error and Message cells are never editable.
		switch (this.state) {
		case Data:
			return this._isCellEditable(rowIndex, columnIndex);
		default:
			return false;
		}
	}

	protected abstract void reset();

	/**
	 * Called by useResultSet to interpret the actual data retrieved from a
	 * ResultSet.
	 *
	 * @param resultSet
	 *            The set of data returned by a JDBC query
	 * @throws SQLException
	 *             on JDBC error
	 */

	protected abstract int useResultSetData(ResultSet resultSet)
			throws SQLException, InterruptedException;

	/**
	 * Returns the number of rows managed by this model
	 *
	 * @return The total number of rows in the table
	 */
	protected abstract int _getRowCount();

	public int getRowCount() {
		switch (this.state) {
		case Error:
		case Message:
			return 1;
		case Data:
			return this._getRowCount();
		default:
			return 0;
		}
	}

	/**
	 * Returns the value for the cell at <I>columnIndex</I> and
	 * <I>rowIndex</I>.
	 *
	 * @param rowIndex
	 *            Table row whose value is being queried
	 * @param columnIndex
	 *            Table column of the cell whose value is being queried
	 * @return Value at <I>columnIndex</I> and <I>rowIndex</I>
	 */
	protected abstract Object _getValueAt(int rowIndex, int columnIndex);

	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (this.state) {
		case Error:
		case Message:
			return this.singleValue;
		case Data:
			return this._getValueAt(rowIndex, columnIndex);
		default:
			return null;
		}
	}

	/**
	 * Sets the value for the cell at <I>columnIndex</I> and <I>rowIndex</I>.
	 *
	 * @param aValue
	 *            Value to be placed in the table
	 * @param rowIndex
	 *            Table row of the cell whose contents is being changed
	 * @param columnIndex
	 *            Table column of the cell whose contents is being changed
	 */
	protected abstract void _setValueAt(Object aValue, int rowIndex,
			int columnIndex);

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch (this.state) {
		// Writes reach the subclass only in the Data state; in the other states they are dropped.
		case Data:
			this._setValueAt(aValue, rowIndex, columnIndex);
		default:
			return;
		}
	}

	public void setMessage(String msg) {
		// Compared by identity before taking the lock. If a message is already shown, the
		// one-column layout is unchanged and a data change is enough; otherwise the structure has
		// changed.
		final boolean wasMsg = this.types == msgTypes;
		synchronized (this) {
			this.columnCount = 1;
			this.singleValue = msg;
			this.state = State.Message;

			this.types = msgTypes;
			this.typeNames = msgTypeNames;
			this.columnHeaders = msgColumnHeaders;
		}

		if (wasMsg) {
			fireTableDataChanged();
		} else {
			fireTableStructureChanged();
		}
	}

	public void setError(SQLException sqle) {
		// Same identity test as setMessage, against the error arrays.
		final boolean wasError = this.types == errorTypes;

		synchronized (this) {
			this.columnCount = 1;
			this.singleValue = sqle.getMessage();
			this.state = State.Error;

			this.types = errorTypes;
			this.typeNames = errorTypeNames;
			this.columnHeaders = errorColumnHeaders;
		}
		if (wasError) {
			fireTableDataChanged();
		} else {
			fireTableStructureChanged();
		}
	}

	/**
	 * Called to bind a ResultSet to this model. Column types and headers are
	 * only replaced when they differ from the current ones.
	 *
	 * @param resultSet
	 *            The set of data returned by a JDBC query
	 * @return The value returned by {@link #useResultSetData}
	 */
	public int useResultSet(ResultSet resultSet) throws SQLException,
			ClassNotFoundException, InterruptedException {
		// Clears any interrupt left pending before the call, so only an interrupt that arrives
		// during this load can raise InterruptedException.
		Thread.interrupted();

		boolean structureChanged = false;

		final ResultSetMetaData metaData = resultSet.getMetaData();
		final int myColumnCount = metaData.getColumnCount();

		Class[] myTypes = this.types;
		String[] myTypeNames = this.typeNames;
		String[] myColumnHeaders = this.columnHeaders;
		// the shared message and error arrays are never written
		final boolean shared = this.types == msgTypes || this.types == errorTypes;

		// Same column count and not showing a message or error: compare each column's class name
		// and header. JDBC column numbers start at 1, hence i + 1.
		if (myColumnCount == this.columnCount && !shared) {
			for (int i = 0; i < myColumnCount; ++i) {
				structureChanged = structureChanged
						|| !this.typeNames[i].equals(metaData
								.getColumnClassName(i + 1))
						|| !this.columnHeaders[i].equals(metaData
								.getColumnName(i + 1));
			}
		} else {
			structureChanged = true;
			// Shrinking, or growing by no more than the current count, reuses the existing arrays;
			// columnCount limits what is visible. For example, going from 5 to 3 columns keeps the
			// length-5 arrays and overwrites only entries 0 to 2.
			if (myColumnCount > this.columnCount || shared) {
				myTypes = new Class[myColumnCount];
				myTypeNames = new String[myColumnCount];
				myColumnHeaders = new String[myColumnCount];
			}
		}

		// Subclass data is cleared and the state set to Data before any event, so listeners that
		// query the model see the subclass's row count rather than the single message row.
		this.reset();
		this.state = State.Data;

		if (structureChanged) {
			for (int i = 0; i < myColumnCount; ++i) {
				myTypeNames[i] = metaData.getColumnClassName(i + 1);
				// A class name that cannot be loaded throws ClassNotFoundException out of this
				// method after reset() and the switch to Data, and before any event is fired.
				myTypes[i] = Class.forName(myTypeNames[i]);
				myColumnHeaders[i] = metaData.getColumnName(i + 1);
			}

			this.typeNames = myTypeNames;
			this.types = myTypes;
			this.columnHeaders = myColumnHeaders;
			// columnCount is set only after the arrays hold every new column.
			this.columnCount = myColumnCount;

			this.fireTableStructureChanged();
		} else {
			this.fireTableDataChanged();
		}

		// Rows are loaded only after listeners have been told about the structure or data change;
		// the subclass's return value is passed back unchanged.
		return this.useResultSetData(resultSet);
	}

}

/*
 * Loads every row of a JDBC result set into an in-memory list, which serves as read-only table
 * data, and reports the new rows to listeners in blocks.
 */
package com.altemex.util.model.table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ResultSetTableModelImpl extends AbstractResultSetTableModel implements ResultSetTableModel {
	/**
	 * One Object[] per row, in result set order; the initial capacity is 40000.
	 */
	private List<Object[]> data = new ArrayList<Object[]>(40000);

	@Override
	protected void reset() {
		this.data.clear();
	}

	@Override
	protected synchronized int _getRowCount() {
		return this.data.size();
	}

	@Override
	protected boolean _isCellEditable(final int rowIndex, final int columnIndex) {
		return false;
	}

	@Override
	protected synchronized Object _getValueAt(final int rowIndex, final int columnIndex) {
		return this.data.get(rowIndex)[columnIndex];
	}

	@Override
	protected void _setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
	}

	@Override
	protected int useResultSetData(final ResultSet rs) throws SQLException, InterruptedException {
		final int batch = 10000;
		
		rs.setFetchSize(batch);
		
		int rows = 0;
		while (rs.next()) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			final int columnCount = getColumnCount();
			final Object[] rowdata = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				rowdata[i] = rs.getObject(i + 1);
			}
			this.data.add(rowdata);
			
			final int row = this.data.size();
			
			// Fires an insert event for each full block of 10000 rows, with boundaries based on
			// the total list size. Example: 23456 rows fire 0..9999 and 10000..19999, and the code
			// after the loop fires 20000..23455.
			if (this.data.size() % batch == 0) {
				fireTableRowsInserted(row - batch, row - 1);
			}
			rows++;
		}

		final int residual = this.data.size() % batch;
		
		if (residual > 0) {
			fireTableRowsInserted(this.data.size() - residual, this.data.size() - 1);
		}
		return rows;
	}

	@Override
	public boolean willCloseResultSet() {
		return false;
	}

	@Override
	public void releaseResults() {
	}
}

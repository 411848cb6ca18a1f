package com.telletro.prop.model.table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ResultSetTableModelImpl extends AbstractResultSetTableModel implements ResultSetTableModel {

	private List<Object[]> data = new ArrayList<Object[]>(40000);

	@Override
	protected void reset() {
		data.clear();
	}

	@Override
	protected synchronized int _getRowCount() {
		return data.size();
	}

	@Override
	protected boolean _isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	protected synchronized Object _getValueAt(int rowIndex, int columnIndex) {
		return data.get(rowIndex)[columnIndex];
	}

	@Override
	protected void _setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// No-Op
	}

	@Override
	protected int useResultSetData(ResultSet rs) throws SQLException, InterruptedException {
		int batch = 10000;
		int row;

		// The fetch size is also the size of each insert notification.
		rs.setFetchSize(batch);

		int rows = 0;
		while (rs.next()) {

			// Let people bail on BIG sets
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			// Prepare an array of data
			final int columnCount = getColumnCount();
			final Object[] rowdata = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				rowdata[i] = rs.getObject(i + 1);
			}

			// Add the data to the local store
			data.add(rowdata);

			row = data.size();

			// Update table changes in batches
			if (data.size() % batch == 0) {
				// Example: the 10000th row fires rows 0..9999.
				fireTableRowsInserted(row - batch, row - 1);
			}

			rows++;
		}

		// Tell the table to show the remaining rows if needed
		int residual = data.size() % batch;
		if (residual > 0) {
			fireTableRowsInserted(data.size() - residual, data.size() - 1);
		}

		// Number of rows read
		return rows;

	}

	@Override
	public boolean willCloseResultSet() {
		return false;
	}

	@Override
	public void releaseResults() {
		// No-Op
	}

}

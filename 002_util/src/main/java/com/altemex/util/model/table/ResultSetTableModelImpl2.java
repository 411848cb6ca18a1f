/*
 * Presents a scrollable JDBC result set as a read-only table. Rows are loaded lazily in batches of
 * BATCH rows into softly referenced arrays, so the garbage collector can drop batches that are not
 * in use. useResultSetData must run first: it counts the rows, rewinds the cursor and loads batch
 * 0. Each _getValueAt call goes through cacheMe, which reloads the batch holding the row if it is
 * missing or was collected, and then getMe reads the cell.
 */
package com.altemex.util.model.table;

import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ResultSetTableModelImpl2
		extends AbstractResultSetTableModel
		implements ResultSetTableModel {
	
	/**
	 * Rows per batch, and also the JDBC fetch size.
	 */
	private final int BATCH = 100000;
		
	protected int _getRowCount() {
		if (myRs == null) {
			return 0;
		}
		return rowCount;
	}
	/**
	 * Row 250000 maps to batch 2, offset 50000. Returns null when the batch was never loaded or
	 * its soft reference has been cleared.
	 */
	private Object getMe(int rowIndex, int columnIndex) {
		int cacheEntry = rowIndex / BATCH;
		if (cacheEntry < data.size()) {
			SoftReference<Object[][]> s = data.get(cacheEntry);
			Object[][] o = s.get();
			if (o != null) {
				return o[rowIndex % BATCH][columnIndex];
			}
			return null;
		}
		return null;
	}
	/**
	 * Reads one column as its declared class. Strings are interned so repeated values share one
	 * instance, and wasNull turns SQL NULL into null instead of the primitive's zero.
	 */
	private final static Object inWithType(ResultSet rs,
                                            int col,
                                            Class<?> type) throws SQLException {
    if (String.class.equals(type)) {
    	String s = rs.getString(col);
    	return (s==null)?null:s.intern();
    } else if (Double.class.equals(type)) {
      double d = rs.getDouble(col);
      return rs.wasNull()?null:d;
    } else if (Float.class.equals(type)) {
	    float f = rs.getFloat(col);
	    return rs.wasNull()?null:f;
	  } else if (Integer.class.equals(type)) {
      int i = rs.getInt(col);
      return rs.wasNull()?null:i;
    }
    return rs.getObject(col);
	}
	/**
	 * Synchronized because every batch load moves the one shared cursor.
	 */
	private synchronized void cacheMe(int rowIndex) {
		int cacheIndex = rowIndex / BATCH;
		SoftReference<Object[][]> s = (cacheIndex < data.size())?data.get(cacheIndex):null;
		Object[][] o = s == null?null:s.get();
		if (o == null) {
			try {
				o = lastBatch = new Object[BATCH][getColumnCount()];
				
				// getRow is 1-based and returns 0 when there is no current row, so after the
				// decrement -1 means the cursor is before the first row or after the last.
				int currentRow = myRs.getRow();
				currentRow--;

				int cacheStartRow = cacheIndex * BATCH;
				// A cursor just before the batch can go straight on with next(). Otherwise
				// absolute(cacheStartRow) lands on the row before the batch: 200000 puts the
				// cursor on 0-based row 199999, so next() reads row 200000.
				if (currentRow == cacheStartRow - 1) {
					if (currentRow == -1) {
						myRs.beforeFirst();
					}
				} else {
					myRs.absolute(cacheStartRow);
        	System.out.println("Absolute:" + cacheStartRow + " Current:"+ currentRow);
				}

				int myRowIndex = cacheStartRow;
        long start = System.currentTimeMillis();
				for (;
						 myRowIndex < cacheStartRow+BATCH && myRs.next();
						 myRowIndex++) {
					for (int j=0;j<getColumnCount();j++) {
						o[myRowIndex-cacheStartRow][j] = inWithType(myRs, j+1, getColumnClass(j));
					}
				}
        long end = System.currentTimeMillis();
				
				// Pads with empty soft references so that the list index equals the batch index.
				if (cacheIndex >= data.size()) {
					for (int i=data.size();i<cacheIndex;i++) {
						data.add(new SoftReference<>(null));
					}
					data.add(new SoftReference<>(o));
				} else {
					data.set(cacheIndex, new SoftReference<>(o));
				}
				System.out.println("Cached index " + cacheIndex + " " + cacheStartRow + " to " + (myRowIndex-1) + " at " + ((myRowIndex - cacheStartRow) / ((end-start) / 1000.0)) + " rows per second");
			} catch (SQLException sqle) {
				// After a failure the model reports no rows and _getValueAt returns null.
				myRs = null;
				rowCount = 0;
				throw new RuntimeException(sqle);
			}
		}
	}
	private List<SoftReference<Object[][]>> data = new ArrayList<>();
	private ResultSet myRs = null;
	private int rowCount = 0;
	private int lastRowIndex = -1;
  /**
   * Holds the most recently loaded batch strongly, so it cannot be collected between cacheMe and
   * getMe.
   */
  private Object[][] lastBatch;
	protected Object _getValueAt(int rowIndex, int columnIndex) {
		if (myRs == null) {
			return null;
		}
		cacheMe(rowIndex);
		return getMe(rowIndex, columnIndex);
	}
	protected boolean _isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	protected void _setValueAt(Object value, int rowIndex, int columnIndex){}
	protected void reset() {
		data.clear();
		if (myRs != null) {
			try {
				myRs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			myRs = null;
		}
		rowCount = 0;
	}
	@Override
	protected int useResultSetData(ResultSet rs)
 throws SQLException, InterruptedException {
		// last, beforeFirst and absolute need a scrollable cursor.
		if (ResultSet.TYPE_FORWARD_ONLY==rs.getType()) {
			throw new IllegalArgumentException("Can't use a forward-only cursor here.");
		}
		myRs = rs;
		rs.last();
		rowCount = rs.getRow();
		rs.beforeFirst();
    rs.setFetchDirection(ResultSet.FETCH_FORWARD);
    rs.setFetchSize(BATCH);
		cacheMe(0);
		fireTableDataChanged();

		return rowCount;
	}
	@Override
	public boolean willCloseResultSet() {
		return true;
	}
	@Override
	public void releaseResults() {
		reset();
	}
}

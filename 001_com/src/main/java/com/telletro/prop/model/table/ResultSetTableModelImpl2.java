/*
 * Serves a scrollable JDBC ResultSet as a read-only table. Rows are copied into batches of BATCH
 * rows that are held through soft references, so the collector may drop a batch, which is then
 * reloaded when needed. useResultSetData must run first: it measures the row count, rewinds the
 * cursor and loads batch 0. Each cell read goes through _getValueAt, which has cacheMe (re)load
 * the row's batch and then reads the cell with getMe. A failed load, or reset, drops the
 * ResultSet, so later reads return null and the row count reads 0.
 */
package com.telletro.prop.model.table;

import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Table model over a scrollable ResultSet that caches rows in batches, each batch held
 * in a simple List<SoftReference>.
 */
public class ResultSetTableModelImpl2 extends AbstractResultSetTableModel implements ResultSetTableModel
{
	/**
	 * Rows per cached batch; also passed to the driver as the fetch size.
	 */
	private final int BATCH = 100000;
	private List<SoftReference<Object[][]>> data = new ArrayList<SoftReference<Object[][]>>();
	private ResultSet resultSet = null;
	private int rowCount = 0;
	/**
	 * Strong reference to the most recently loaded batch, which keeps that batch from being
	 * reclaimed while otherwise only soft references point at it.
	 */
	private Object[][] lastBatch;

	protected int _getRowCount()
	{
		if (null == resultSet)
		{
			return 0;
		}
		return rowCount;
	}
 	/**
 	 * Can still return null for a batch that cacheMe just found, if the collector clears the soft
 	 * reference in between; rows past the end of the result read as null because the loop never
 	 * fills those slots.
 	 */
 	private Object getMe(int rowIndex, int columnIndex) {

		int cacheEntry = rowIndex / BATCH;

		if (cacheEntry < data.size()) {
			SoftReference<Object[][]> s = data.get(cacheEntry);
			Object[][] o = s.get();
			if (o != null) {
				return o[rowIndex % BATCH][columnIndex];
			}
			else {
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	/**
	 * Strings are interned so equal values repeated across rows share one instance in the cache.
	 */
	private final static Object inWithType(ResultSet rs, int col, Class<?> type) throws SQLException {

		if (String.class.equals(type))
		{
			String s = rs.getString(col);
			return s == null ? null : s.intern();
		}
		else if (Double.class.equals(type))
			return rs.getObject(col, Double.class);
		else if (Float.class.equals(type))
			return rs.getObject(col, Float.class);
		else if (Integer.class.equals(type))
			return rs.getObject(col, Integer.class);
		else
			return rs.getObject(col);
	}
 	
	private synchronized void cacheMe(int rowIndex) {
		int cacheIndex = rowIndex / BATCH;
		SoftReference<Object[][]> s = (cacheIndex < data.size()) ? data.get(cacheIndex) : null;
		Object[][] o = (s == null) ? null : (Object[][]) s.get();
		if (o == null) {
			try {
				o = lastBatch = new Object[BATCH][getColumnCount()];
				int currentRow = resultSet.getRow();
				currentRow--;	//SQL is awful, 1 indexed
				int cacheStartRow = cacheIndex * BATCH;
				if (currentRow == cacheStartRow - 1)
				{
					//gud, we're in order
					if (currentRow == -1)
					{
						// getRow also returns 0 after the last row, so the cursor is rewound to
						// make sure the first next() reaches row 0.
						resultSet.beforeFirst();
					}
				}
				else
				{
					// absolute is 1-based: for rowIndex 250000, batch 2 starts at 200000,
					// absolute(200000) leaves the cursor on 0-based row 199999, and the first
					// next() lands on 200000.
					resultSet.absolute(cacheStartRow);
					System.out.println("Absolute:"+cacheStartRow+" Current:"+currentRow);
				}
				int myRowIndex = cacheStartRow;
				long start = System.currentTimeMillis();
				for (; (myRowIndex < cacheStartRow + BATCH) && resultSet.next(); myRowIndex++) {
					for (int j = 0; j < getColumnCount(); j++) {
						o[myRowIndex - cacheStartRow][j] = inWithType(resultSet, j + 1, getColumnClass(j));
					}
				}
				long end = System.currentTimeMillis();
				if (cacheIndex >= data.size()) {
					for (int i = data.size(); i < cacheIndex; i++) {
						data.add(new SoftReference<Object[][]>(null));
					}
					data.add(new SoftReference<Object[][]>(o));
				}
				else
				{
					data.set(cacheIndex, new SoftReference<Object[][]>(o));
				}
				
				System.out.println("Cached index "+cacheIndex+" "+cacheStartRow+" to " + (myRowIndex-1)+ " at " + (((double)myRowIndex-cacheStartRow)/((double)(end - start)/(double)1000))+" rows per second");

				
			} catch (SQLException sqle)
			{
				resultSet = null;
				rowCount = 0;
				throw new RuntimeException(sqle);
			}
		}		
	}

	
	private int lastRowIndex = -1;
	@Override
	protected Object _getValueAt(int rowIndex, int columnIndex)
	{
		if (null == resultSet)
		{
			return null;
		}
		cacheMe(rowIndex);
		
		return getMe(rowIndex, columnIndex);
	}

	protected boolean _isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	protected void _setValueAt(Object value, int rowIndex, int columnIndex) {
	}

	protected void reset()
	{
		data.clear();	
		if (null != resultSet)
		{
			try
			{
				resultSet.close();
			}
			catch (SQLException sqle)
			{
				sqle.printStackTrace();
			}
			resultSet = null;
		}
		rowCount = 0;
	}


	protected int useResultSetData(ResultSet rs) throws SQLException, InterruptedException 
	{
		if (java.sql.ResultSet.TYPE_FORWARD_ONLY == rs.getType())
		{
			throw new IllegalArgumentException("Can't use a forward-only cursor here.");
		}
		this.resultSet = rs;
		rs.last();
		this.rowCount = rs.getRow();
		rs.beforeFirst();
		rs.setFetchDirection(ResultSet.FETCH_FORWARD);
		rs.setFetchSize(BATCH);
    	cacheMe(0);
		fireTableDataChanged();
		return rowCount;
	}


	public boolean willCloseResultSet()
	{
		return true;	//will close the resultset
	}

	public void releaseResults()
	{
		reset();
	}

}

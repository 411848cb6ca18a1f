/*
 * A four-column demo table whose data changes by itself. A daemon thread wakes every half second
 * and, while the crazy flag is on, gives one random row a new Value and Random cell and fires an
 * update for each. Name and Static are computed from the row index, while Value and Random live in
 * the int and double arrays that init creates and grows to the row count. Row insertion and
 * removal adjust the count, regrow the arrays and fire events. The start, stop and toggle methods
 * flip the flag under the thread's monitor and wake it.
 */
package com.telletro.prop.model.table.test;

import com.telletro.prop.model.table.AbstractTableModel;
import com.telletro.prop.model.table.RenderableTableModel;

public class CrazyTableModelImpl extends AbstractTableModel implements CrazyTableModel {

	/**
	 * Read by the thread and written by startCrazy, stopCrazy and toggleCrazy, all while holding
	 * madman's monitor, so each change is seen on the thread's next pass.
	 */
	private boolean crazy;

	private class Madman implements Runnable {

		@Override
		public void run() {
			// The monitor is held for the thread's whole life and released only inside wait, which
			// is the only time the flag methods can take it.
			synchronized (this) {
				try {
					while (true) {
						if (crazy) {
							// Math.random() is below 1, so with 10 rows the index falls in 0..9;
							// the new Value is drawn from the same range.
							int rowToChange = (int)(Math.random()*rows);
							int newValue = (int)(Math.random()*rows);
							data[rowToChange] = newValue;
							ddata[rowToChange] = Math.random();
							// One update goes to column 1 and one to column 3, the two cells just
							// changed.
							fireTableRowsUpdated(rowToChange,rowToChange,1);
							fireTableRowsUpdated(rowToChange,rowToChange,3);
						}
						// Waits up to 500 ms; notifyAll from the flag methods ends the wait early,
						// so a change takes effect at once.
						wait(500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	private Madman madman = new Madman();
	private int rows;
	private int[] data;
	private double[] ddata;
	
	/**
	 * Each row mutator holds both this object's monitor and the lock from getLock() while the
	 * count, the arrays and the event change together.
	 */
	@Override
	public synchronized void insertRow(int idx) {
		try {
			this.getLock().lock();
			this.rows++;
			init();
			fireTableRowsInserted(idx,idx);
		} finally {
			this.getLock().unlock();
		}
	}

	@Override
	public synchronized void appendRow() {
		try {
			this.getLock().lock();
			this.rows++;
			init();
			fireTableRowsInserted(rows-1,rows-1);
		} finally {
			this.getLock().unlock();
		}
	}
	
	@Override
	public synchronized void insertRow(int idx, int count) {
		try {
			this.getLock().lock();
			this.rows+=count;
			init();
			// Reports rows idx through idx+count-1, e.g. 5, 6 and 7 for idx 5 and count 3.
			fireTableRowsInserted(idx, idx+count-1);
		} finally {
			this.getLock().unlock();
		}
	}

	@Override
	public synchronized void removeRow(int idx) {
		try {
			this.getLock().lock();
			this.rows--;
			init();
			fireTableRowsDeleted(idx,idx);
		} finally {
			this.getLock().unlock();
		}
	}
	
	@Override
	public synchronized void removeRows(int startIdx, int endIdx) {
		try {
			this.getLock().lock();
			// Both ends count, so removing rows 2 to 4 takes 3 off the count.
			this.rows-=endIdx-startIdx+1;
			init();
			fireTableRowsDeleted(startIdx,endIdx);
		} finally {
			this.getLock().unlock();
		}
	}
	
	/**
	 * The first call builds the arrays, giving row i the Value i and a random Random value. Later
	 * calls only grow them, copying old entries and filling each new slot with its index; growing
	 * from 3 to 5 rows sets slots 3 and 4 to 3 and 4 in both arrays. The arrays are never shrunk,
	 * so after removals they are longer than the row count.
	 */
	private void init() {
		if (data==null) {
			data = new int[this.rows];
			for (int i=0; i<this.rows; i++)
				data[i] = i;
		}
		else if (data.length<this.rows) {
			int[] _data = new int[this.rows];
			for (int i=0; i<data.length; i++)
				_data[i] = data[i];
			for (int i=data.length; i<this.rows; i++)
				_data[i] = i;
			data = _data;
		}
		if (ddata==null) {
			ddata = new double[this.rows];
			for (int i=0; i<this.rows; i++)
				ddata[i] = Math.random();
		}
		else if (ddata.length<this.rows) {
			double[] _ddata = new double[this.rows];
			for (int i=0; i<ddata.length; i++)
				_ddata[i] = ddata[i];
			for (int i=ddata.length; i<this.rows; i++)
				_ddata[i] = i;
			ddata = _ddata;
		}
	}
	
	public CrazyTableModelImpl(int rows) {
		this.rows = rows;
		init();
		Thread t = new Thread(madman);
		// Daemon, so the endless loop does not keep the JVM running.
		t.setDaemon(true);
        t.start();
	}
	
	@Override
	public int getRowCount() {
		return rows;
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Name";
		case 1:
			return "Value";
		case 2:
			return "Static";
		case 3:
			return "Random";
		default:
			throw new IllegalArgumentException("No such columnIndex:"+columnIndex);
		}
	}

	@Override
	public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return ColumnType.String;
		case 1:
			return ColumnType.Quantity;
		case 2:
			return ColumnType.String;
		case 3:
			return ColumnType.AvgPrice;
		default:
			throw new IllegalArgumentException("No such columnIndex:"+columnIndex);
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return String.class;
		case 1:
			return Integer.class;
		case 2:
			return String.class;
		case 3:
			return Double.class;
		default:
			throw new IllegalArgumentException("No such columnIndex:"+columnIndex);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			return false;
		case 1:
			return true;
		case 2:
			return false;
		case 3:
			return true;
		default:
			return false;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			// 65 is the code of 'A', so row 0 is named A and row 1 is named B.
			return String.valueOf((char)(rowIndex+65));
		case 1:
			return data[rowIndex];
		case 2:
			return rowIndex%2==0?"EVEN":"ODD";
		case 3:
			return ddata[rowIndex];
		default:
			throw new IllegalArgumentException("No such cell "+rowIndex+","+columnIndex);
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 1:
			// Only Value and Random can be set. The value must be a Number, which is narrowed to
			// an int for Value.
			data[rowIndex] = ((Number)aValue).intValue();
			break;
		case 3:
			ddata[rowIndex] = ((Number)aValue).doubleValue();
			break;
		default:
			throw new RuntimeException("Method not implemented.");
		}
		fireTableRowsUpdated(rowIndex, rowIndex, columnIndex);
	}
	
	@Override
	public void startCrazy() {
		synchronized (madman) {
			this.crazy = true;
			madman.notifyAll();
		}
	}

	@Override
	public void stopCrazy() {
		synchronized (madman) {
			this.crazy = false;
			madman.notifyAll();
		}
	}

	@Override
	public void toggleCrazy() {
		synchronized (madman) {
			this.crazy = !this.crazy;
			madman.notifyAll();
		}
	}

	/**
	 * The column layout is fixed; both column methods return false and change nothing.
	 */
	@Override
	public boolean addColumn(String name, ColumnType columnType, String expression) {
		return false;
	}

	@Override
	public boolean removeColumn(String name) {
		return false;
	}
	
}

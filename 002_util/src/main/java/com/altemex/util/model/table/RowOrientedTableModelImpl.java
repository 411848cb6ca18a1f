/*
 * Provides row-oriented access over a wrapped table model by reading it cell by cell through
 * getValueAt and packing the results into arrays. The column-metadata arrays are filled by calling
 * the per-column accessor for each index. Before a table change is passed on, a single-cell update
 * event gets the current value of that cell attached.
 */
package com.altemex.util.model.table;

import com.altemex.util.rmi.CompressedObject;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class RowOrientedTableModelImpl 
	extends XAbstractTableModel 
	implements RowOrientedTableModel {
	/**
	 * Neither constructor uses the summaryRow flag.
	 */
	public RowOrientedTableModelImpl(boolean summaryRow) {}
	public RowOrientedTableModelImpl(TableModel model, boolean summaryRow) {
		super(model);
	}

	public CompressedObject<Object[]> getCompressedValuesAt(int row) {
		return new CompressedObject<>(getValuesAt(row));
	}

	public Object[] getValuesAt(int row) {
		Object[] obj = new Object[getColumnCount()];
		for (int i=0;i<obj.length;i++) {
			obj[i] = getValueAt(row, i);
		}
		return obj;
	}
	
	public CompressedObject<Object[][]> getCompressedValuesAt(int row, int end) {
		return new CompressedObject<>(getValuesAt(row, end));
	}

	private final ThreadLocal<Object[][]> cache = new ThreadLocal<>();
  private final Object[][] getCache(int minRows, int minColumns) {
    Object[][] myCache = cache.get();
    if (myCache != null && myCache.length < minRows) {
      myCache = null;
    }
    if (myCache != null && (myCache.length == 0 || myCache[0] == null || myCache[0].length != minColumns)) {
      myCache = null;
    }
    if (myCache == null) {
      myCache = new Object[minRows][minColumns];
	    cache.set(myCache);
    }
    return myCache;
  }

	/**
	 * Both ends are inclusive: start 3 and end 5 return three rows. A start greater than end
	 * yields an empty array.
	 */
	public Object[][] getValuesAt(int start, int end) {
    if (start > end) {
      return new Object[0][];
    }
    Object[][] obj = new Object[end-start+1][getColumnCount()];
	  for (int i=0;i<obj.length && i<end-start+1;i++) {
	  	for (int j=0;j<obj[0].length;j++) {
	  		obj[i][j] = getValueAt(start + i, j);
	  	}
	  }
    for (int i=end-start+1;i<obj.length;i++) {
      for (int j=0;j<obj[0].length;j++) {
        obj[i][j] = null;
      }
    }
		return obj;
	}
	
	public Class[] getColumnClasses() {
		Class[] cls = new Class[getColumnCount()];
		for (int i=0;i<cls.length;i++) {
			cls[i] = getColumnClass(i);
		}
		return cls;
	}
	public String[] getColumnNames() {
		String[] names = new String[getColumnCount()];
		for (int i=0;i<names.length;i++) {
			names[i] = getColumnName(i);
		}
		return names;
	}
  /**
   * Editability is sampled from row 0 only, so with no rows every column reports false.
   */
  public boolean[] isEditables() {
    boolean[] editables = new boolean[getColumnCount()];
    if (getRowCount() > 0) {
      for (int i=0;i<editables.length;i++) {
        editables[i] = isCellEditable(0, i);
      }
      return editables;
    }
    return editables;
  }
	public RenderableTableModel.ColumnType[] getRenderingHints() {
		RenderableTableModel.ColumnType[] types = new RenderableTableModel.ColumnType[getColumnCount()];
		for (int i=0;i<types.length;i++) {
			types[i] = getRenderingHint(i);
		}
		return types;
	}
	protected void modelSet(TableModel model, boolean structChanged) {}
  /**
   * Only an XTableModelEvent that updates one cell of one row gets the value attached. A first row
   * of Integer.MAX_VALUE or a column of -1 marks a wider change, and such events pass on
   * unchanged.
   */
  protected TableModelEvent preTableChanged(TableModelEvent e) {
    if (TableModelEvent.UPDATE == e.getType() &&
          e.getFirstRow() != Integer.MAX_VALUE &&
          e.getFirstRow() == e.getLastRow() &&
          -1 != e.getColumn() &&
          e instanceof XTableModelEvent) {
      ((XTableModelEvent)e).setExtra(getValueAt(e.getFirstRow(), e.getColumn()));
    }
    return super.preTableChanged(e);
  }
}

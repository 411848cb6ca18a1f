/*
 * Serves a table that always has zero rows and null cells. It borrows column count, names, classes
 * and editability from an optional model it mimics, or reports no columns without one. Listener
 * calls are dropped because its data never changes.
 */
package com.altemex.util.model.table;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class NullTableModel implements TableModel {

	private final TableModel looksLike;
	
	public NullTableModel() {
		this(null);
	}
	
	public NullTableModel(TableModel looksLike) {
		this.looksLike = looksLike;
	}
	
	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public int getColumnCount() {
		return looksLike!=null?looksLike.getColumnCount():0;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return looksLike!=null?looksLike.getColumnName(columnIndex):null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return looksLike!=null?looksLike.getColumnClass(columnIndex):null;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return looksLike!=null?looksLike.isCellEditable(rowIndex, columnIndex):false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return null;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
	}

}

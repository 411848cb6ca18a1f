/*
 * Wraps a TableModel and prepends a read-only column 0 whose cells show the 1-based row number,
 * which shifts every underlying column right by one. Rows map one to one. getUnderlyingModelColumn
 * translates view columns for every delegated cell call. Listeners go straight to the wrapped
 * model. Column add and remove and rendering hints are passed on only when the wrapped model is a
 * RenderableTableModel.
 */
package com.telletro.prop.model.table;

import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class LineNumberTableModel implements NestedTableModel {
	private TableModel model = null;

	public LineNumberTableModel(TableModel model) {
		this.model = model;
	}

	/**
	 * View column 3 maps to underlying column 2. Column 0 has no counterpart and throws, so
	 * callers must test for it first, as the accessors below do.
	 */
	public int getUnderlyingModelColumn(int column) {
		if (column == 0) {
			throw new IllegalStateException("Column " + column + " doesn't exist in the underlying model.");
		}
		return column - 1;
	}

	public int getUnderlyingModelRow(int row) {
		return row;
	}

	public int getOverlyingModelRow(int row) {
		return row;
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount() + 1;
	}

	public TableModel getModel() {
		return model;
	}

	public String getColumnName(int column) {
		return (column < 1) ? "row" : model.getColumnName(getUnderlyingModelColumn(column));
	}

	public Class<?> getColumnClass(int column) {
		return (column < 1) ? Integer.class : model.getColumnClass(getUnderlyingModelColumn(column));
	}

	public boolean isCellEditable(int row, int column) {
		return (column < 1) ? false : model.isCellEditable(row, getUnderlyingModelColumn(column));
	}

	public Object getValueAt(int row, int column) {
		// Row 0 shows 1 and row 9 shows 10. The number is the view row position, not a value taken
		// from the wrapped model.
		return (column < 1) ? row + 1 : model.getValueAt(row, getUnderlyingModelColumn(column));
	}

	/**
	 * This method has no column 0 check, unlike the getters, so a write to the row-number column
	 * throws IllegalStateException.
	 */
	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, row, getUnderlyingModelColumn(column));
	}

	public void addTableModelListener(TableModelListener listener) {
		model.addTableModelListener(listener);
	}

	public void removeTableModelListener(TableModelListener listener) {
		model.removeTableModelListener(listener);
	}

	public JPanel getDebugPanel() {
		return null;
	}

	public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
		// Column 0, or a wrapped model that is not a RenderableTableModel, yields null.
		if (columnIndex >= 1 && getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel) getModel()).getRenderingHint(getUnderlyingModelColumn(columnIndex));
		}

		return null;
	}

	/**
	 * The wrapped model is fixed at construction, so replacing it always throws.
	 */
	public void setModel(TableModel model) {
		throw new UnsupportedOperationException("The model can only be set by the constructor.");
	}

	/**
	 * Returns false without doing anything when the wrapped model cannot take extra columns.
	 */
	public boolean addColumn(String name, RenderableTableModel.ColumnType columnType, String expression) {
		if (getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel) getModel()).addColumn(name, columnType, expression);
		}

		return false;
	}

	public boolean removeColumn(String name) {
		if (getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel) getModel()).removeColumn(name);
		}

		return false;
	}

	public Object getLastValueAt(int rowIndex, int columnIndex) {
		return null;
	}
}

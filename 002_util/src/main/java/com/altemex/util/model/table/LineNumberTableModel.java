/*
 * Wraps a TableModel and adds a leading column 0 that shows 1-based row numbers. Every other
 * column maps to the underlying column one index lower, and rows map one-to-one. Reads, writes,
 * editability, rendering hints and column add or remove calls are forwarded to the wrapped model
 * with the shifted index. Listener registration passes straight through to the wrapped model.
 */
package com.altemex.util.model.table;

import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class LineNumberTableModel implements NestedTableModel {

	private TableModel model;

	public LineNumberTableModel(TableModel model) {
		this.model = model;
	}

	public int getUnderlyingModelColumn(int column) {
		// Column 0 has no underlying counterpart. Any other column maps one lower, so column 3
		// maps to 2.
		if (column == 0)
			throw new IllegalStateException("Column " + column + " doesn't exist in the underlying model.");
		return column - 1;
	}

	public int getUnderlyingModelRow(int row) {
		return row;
	}

	public int getOverlyingModelRow(int row) {
		return row;
	}

	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount() + 1;
	}

	public TableModel getModel() {
		return model;
	}

	@Override
	public String getColumnName(int column) {
		return column < 1 ? "row" : model.getColumnName(getUnderlyingModelColumn(column));
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column < 1 ? Integer.class : model.getColumnClass(getUnderlyingModelColumn(column));
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column < 1 ? false : model.isCellEditable(row, getUnderlyingModelColumn(column));
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Row 0 shows 1, row 1 shows 2, and so on.
		return column < 1 ? row + 1 : model.getValueAt(row, getUnderlyingModelColumn(column));
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Writing to column 0 throws IllegalStateException through getUnderlyingModelColumn.
		model.setValueAt(value, row, getUnderlyingModelColumn(column));
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		model.addTableModelListener(listener);
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		model.removeTableModelListener(listener);
	}

	@Override
	public JPanel getDebugPanel() { return null; }

	@Override
	public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
		// Column 0, and any wrapped model that is not a RenderableTableModel, get no hint (null).
		if (columnIndex >= 1 && getModel() instanceof RenderableTableModel)
			return ((RenderableTableModel) getModel()).getRenderingHint(getUnderlyingModelColumn(columnIndex));
		else return null;
	}

	@Override
	public void setModel(TableModel model) {
		// The wrapped model is fixed at construction and cannot be replaced.
		throw new UnsupportedOperationException("The model can only be set by the constructor.");
	}

	@Override
	public boolean addColumn(String name, RenderableTableModel.ColumnType columnType, String expression) {
		// A column added through the wrapper appears one index higher here than in the wrapped
		// model.
		if (getModel() instanceof RenderableTableModel)
			return ((RenderableTableModel) getModel()).addColumn(name, columnType, expression);
		else return false;
	}

	@Override
	public boolean removeColumn(String name) {
		if (getModel() instanceof RenderableTableModel)
			return ((RenderableTableModel) getModel()).removeColumn(name);
		else return false;
	}

	@Override
	public Object getLastValueAt(int rowIndex, int columnIndex) { return null; }
}

/*
 * Passes every table call through to a replaceable inner model and re-sends that model's events
 * with itself as the source. setModel detaches from the old model and compares column count,
 * classes and names. That choice decides between a structure-changed and a data-changed
 * notification before it attaches to the new model. Row and column mapping is identity, and
 * rendering hints and column edits reach the inner model only when it is a RenderableTableModel.
 */
package com.altemex.util.model.table;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class ProxyTableModel implements NestedTableModel, TableModelListener {
	/**
	 * Starts with an empty default model, so getters answer before the first setModel.
	 */
	private TableModel model = new DefaultTableModel(new Object[0][0], new Object[0]);
	/**
	 * A synchronized wrapper; the fire methods still lock it explicitly because iterating such a
	 * wrapper needs manual synchronisation.
	 */
	private Set<TableModelListener> listeners = Collections.synchronizedSet(new HashSet<TableModelListener>());

	@Override
	public synchronized void setModel(final TableModel newModel) {
		final TableModel oldModel = this.model;

		boolean newStructure = false;
		if (oldModel != null) {
			oldModel.removeTableModelListener(this);

			if (oldModel.getColumnCount() == newModel.getColumnCount()) {
				for (int i = 0; i < newModel.getColumnCount() && !newStructure; i++) {
					// Stops at the first column whose class or name differs; equal counts with
					// matching columns lead to a data-changed event.
					newStructure = newStructure || !oldModel.getColumnClass(i).equals(newModel.getColumnClass(i)) || !oldModel.getColumnName(i).equals(newModel.getColumnName(i));
				}
			} else {
				newStructure = true;
			}
		} else {
			newStructure = true;
		}

		this.model = newModel;

		if (newStructure) {
			this.fireTableStructureChanged();
		}
		else {
			this.fireTableDataChanged();
		}

		// The listener is attached only after notification, so listeners hear about the switch
		// before any event from the new model.
		this.model.addTableModelListener(this);
	}

	@Override
	public int getUnderlyingModelColumn(final int column) {
		return column;
	}

	@Override
	public int getUnderlyingModelRow(final int row) {
		return row;
	}

	@Override
	public int getOverlyingModelRow(final int row) {
		return row;
	}

	@Override
	public TableModel getModel() {
		return this.model;
	}

	public void fireTableDataChanged() {
		synchronized(listeners) {
			for (final TableModelListener listener : this.listeners) {
				listener.tableChanged(tmeData);
			}
		}
	}

	public void fireTableStructureChanged() {
		synchronized(listeners) {
			for (final TableModelListener listener : this.listeners) {
				listener.tableChanged(tmeStructure);
			}
		}
	}

	/**
	 * Shared event instances reused for every notification; HEADER_ROW marks a structure change.
	 */
	private final TableModelEvent tmeStructure = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
	private final TableModelEvent tmeData = new TableModelEvent(this);

	@Override
	public int getRowCount() {
		return this.model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return this.model.getColumnCount();
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return this.model.getColumnName(columnIndex);
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return this.model.getColumnClass(columnIndex);
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return this.model.isCellEditable(rowIndex, columnIndex);
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		return this.model.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		this.model.setValueAt(aValue, rowIndex, columnIndex);
	}

	@Override
	public void addTableModelListener(final TableModelListener l) {
		this.listeners.add(l);
	}

	@Override
	public void removeTableModelListener(final TableModelListener l) {
		this.listeners.remove(l);
	}

	@Override
	public void tableChanged(final TableModelEvent e) {
		// Copies rows, column and type into a new event with this proxy as source, so listeners
		// see the proxy rather than the inner model.
		final TableModelEvent tme = new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType());
		synchronized(this.listeners) {
			for (final TableModelListener listener : this.listeners) {
				listener.tableChanged(tme);
			}
		}
	}

	@Override
	public JPanel getDebugPanel() {
		return null;
	}

	@Override
	public ColumnType getRenderingHint(final int columnIndex) {
		if (this.getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel)this.getModel()).getRenderingHint(this.getUnderlyingModelColumn(columnIndex));
		} else {
			return null;
		}
	}

	@Override
	public boolean addColumn(final String name, final ColumnType columnType, final String expression) {
		if (this.getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel)this.getModel()).addColumn(name, columnType, expression);
		} else {
			return false;
		}
	}

	@Override
	public boolean removeColumn(final String name) {
		if (this.getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel)this.getModel()).removeColumn(name);
		} else {
			return false;
		}
	}

	@Override
	public Object getLastValueAt(int rowIndex, int columnIndex) {
		return null;
	}
}

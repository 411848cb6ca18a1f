package com.telletro.prop.model.table;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * The ProxyModel simply relays all calls on to a target TableModel.
 * 
 * @see javax.swing.table.TableModel
 * 
 */
public class ProxyTableModel implements NestedTableModel, TableModelListener {

	/**
	 * Starts as an empty model, so setModel always has a previous model to compare with.
	 */
	private TableModel model = new DefaultTableModel(new Object[0][0], new Object[0]);

	/**
	 * Iterating a synchronized set requires holding its monitor, which the fire methods do.
	 */
	private Set<TableModelListener> listeners = Collections.synchronizedSet(new HashSet<TableModelListener>());

	/**
	 * Changes the underlying TableModel.
	 * 
	 * @param newModel
	 *            The new model to replace the current model
	 */
	public synchronized void setModel(TableModel newModel) {
		TableModel oldModel = model;
		boolean newStructure = false;
		if (oldModel != null) {
			oldModel.removeTableModelListener(this);
			// The structure counts as unchanged only when the count, and each column's class and
			// name, all match. Otherwise listeners get a header-row event.
			if (oldModel.getColumnCount() == newModel.getColumnCount()) {
				for (int i = 0; i < newModel.getColumnCount() && !newStructure; i++) {
					newStructure = newStructure || !oldModel.getColumnClass(i).equals(newModel.getColumnClass(i));
					newStructure = newStructure || !oldModel.getColumnName(i).equals(newModel.getColumnName(i));
				}
			} else {
				newStructure = true;
			}
		} else {
			newStructure = true;
		}
		model = newModel;
		if (newStructure) {
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
		// Registered after firing, so the new model's own events start only once listeners know of
		// the switch.
		model.addTableModelListener(this);
	}

	/**
	 * A proxy model does not modify the structure of the underlying data. Therefore, a column in the the underlying
	 * model is the same as the column in the overlying model.
	 * 
	 * @param column
	 *            the column in the overlying model
	 * @return the column in the underlying model
	 */
	public int getUnderlyingModelColumn(int column) {
		return column;
	}

	/**
	 * A proxy model does not modify the structure of the underlying data. Therefore, a row in the the underlying model
	 * is the same as the row in the overlying model.
	 * 
	 * @param row
	 *            the row in the overlying model
	 * @return the row in the underlying model
	 */
	public int getUnderlyingModelRow(int row) {
		return row;
	}

	/**
	 * A proxy model does not modify the structure of the underlying data. Therefore, a row in the the overlying model
	 * is the same as the row in the underlying model.
	 * 
	 * @param row
	 *            the row in the underlying model
	 * @return the row in the overlying model
	 */
	public int getOverlyingModelRow(int row) {
		return row;
	}

	/**
	 * @return The underlying {@link TableModel}
	 */
	public TableModel getModel() {
		return model;
	}

	/**
	 * Notifies listeners that the data changed
	 */
	public void fireTableDataChanged() {
		synchronized (listeners) {
			for (TableModelListener listener : listeners) {
				listener.tableChanged(tmeData);
			}
		}
	}

	/**
	 * Notifies listeners that the structure changed
	 */
	public void fireTableStructureChanged() {

		synchronized (listeners) {
			for (TableModelListener listener : listeners) {
				listener.tableChanged(tmeStructure);
			}
		}

	}

	/**
	 * These events are built once and shared by every fire. The structure event uses HEADER_ROW;
	 * the data event covers all rows.
	 */
	private final TableModelEvent tmeStructure = new TableModelEvent(this, TableModelEvent.HEADER_ROW);

	private final TableModelEvent tmeData = new TableModelEvent(this);

	/**
	 * Simply calls the same method on the target model.
	 */
	public int getRowCount() {
		return model.getRowCount();
	}

	/**
	 * Simply calls the same method on the target model.
	 */
	public int getColumnCount() {
		return model.getColumnCount();
	}

	/**
	 * Simply calls the same method on the target model.
	 */
	public String getColumnName(int columnIndex) {
		return model.getColumnName(columnIndex);
	}

	/**
	 * Simply calls the same method on the target model.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		return model.getColumnClass(columnIndex);
	}

	/**
	 * Simply calls the same method on the target model.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return model.isCellEditable(rowIndex, columnIndex);
	}

	/**
	 * Simply calls the same method on the target model.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		return model.getValueAt(rowIndex, columnIndex);
	}

	/**
	 * Simply calls the same method on the target model.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		model.setValueAt(aValue, rowIndex, columnIndex);
	}

	// Don't forward these calls, listen to any that come in from the target
	// model and notify all listeners
	/**
	 * Listens to any updates that come in from the underlying model and notifies all listeners
	 */
	public void addTableModelListener(TableModelListener l) {
		this.listeners.add(l);
	}

	/**
	 * Listens to any updates that come in from the underlying model and notifies all listeners
	 */
	public void removeTableModelListener(TableModelListener l) {
		this.listeners.remove(l);
	}

	/**
	 * Relays {@link TableModelEvent}s to all listeners
	 */
	public void tableChanged(TableModelEvent e) {
		// Re-sourced to this proxy with the same rows, column and type. Data held by
		// TableModelEvent subclasses is not carried over.
		TableModelEvent tme = new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType());
		synchronized (listeners) {
			for (TableModelListener listener : listeners) {
				listener.tableChanged(tme);
			}
		}
	}

	public JPanel getDebugPanel() {
		return null;
	}

	/**
	 * Gets the rendering hint for the specified column if it's supported.
	 * 
	 * @param columnIndex
	 *            column to retrieve the rendering hint for
	 * @return the rendering hint, or null if the underlying model has none
	 */
	public ColumnType getRenderingHint(int columnIndex) {
		if (!(getModel() instanceof RenderableTableModel)) {
			return null;
		}
		return ((RenderableTableModel) getModel()).getRenderingHint(getUnderlyingModelColumn(columnIndex));
	}

	@Override
	public boolean addColumn(String name, ColumnType columnType, String expression) {
		if (getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel) getModel()).addColumn(name, columnType, expression);
		} else {
			return false;
		}
	}

	@Override
	public boolean removeColumn(String name) {
		if (getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel) getModel()).removeColumn(name);
		} else {
			return false;
		}
	}

	@Override
	public Object getLastValueAt(int rowIndex, int columnIndex) {
		// The proxy keeps no previous values.
		return null;
	}
}

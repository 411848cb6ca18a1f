/*
 * Presents a wrapped table model with one column removed, shifting every view column index at or
 * after the hidden one up by one before delegating. Rows pass through unchanged in both
 * directions. Listener registration goes straight to the wrapped model, so events come from it
 * with its own indices and are not remapped here. Column add and remove requests are forwarded
 * only when the wrapped model is a RenderableTableModel.
 */
package com.telletro.prop.model.table;

import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Hides a column of a {@link TableModel}, delegating everything else to the underlying model. Rendering hints are
 * provided.
 */
public class HiddenColumnTableModel implements NestedTableModel {
    private TableModel model;

    /** index of the column hidden from view */
    private int hiddenColumn;

    public HiddenColumnTableModel(TableModel model, int hiddenColumn) {
        this.model = model;
        this.hiddenColumn = hiddenColumn;
    }

    @Override
    public int getUnderlyingModelColumn(int columnIndex) {
        return mapColumn(columnIndex);
    }

    @Override
    public int getUnderlyingModelRow(int rowIndex) {
        return rowIndex;
    }

    @Override
    public int getOverlyingModelRow(int rowIndex) {
        return rowIndex;
    }

    @Override
    public TableModel getModel() {
        return model;
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        // One fewer column than the wrapped model; assumes hiddenColumn is a valid index of it.
        return model.getColumnCount() - 1;
    }

    /**
     * With hiddenColumn 2, view columns 0 and 1 map to 0 and 1, and view column 2 maps to 3,
     * skipping the hidden one.
     */
    private final int mapColumn(int i) {
        if (i >= hiddenColumn) {
            return i + 1;
        } else {
            return i;
        }
    }

    @Override
    public String getColumnName(int i) {
        return model.getColumnName(mapColumn(i));
    }

    @Override
    public Class<?> getColumnClass(int i) {
        return model.getColumnClass(mapColumn(i));
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return model.isCellEditable(rowIndex, mapColumn(columnIndex));
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return model.getValueAt(rowIndex, mapColumn(columnIndex));
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        model.setValueAt(value, rowIndex, mapColumn(columnIndex));
    }

    /**
     * Listeners receive events from the wrapped model directly, with its column numbering.
     */
    @Override
    public void addTableModelListener(TableModelListener listener) {
        model.addTableModelListener(listener);
    }

    @Override
    public void removeTableModelListener(TableModelListener listener) {
        model.removeTableModelListener(listener);
    }

    @Override
    public JPanel getDebugPanel() {
        return null;
    }

    @Override
    public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
        // Casts without checking, so the wrapped model must be a RenderableTableModel here, unlike
        // addColumn and removeColumn.
        return ((RenderableTableModel) getModel()).getRenderingHint(getUnderlyingModelColumn(columnIndex));
    }

    @Override
    public void setModel(TableModel model) {
        // The wrapped model is fixed once constructed.
        throw new UnsupportedOperationException("The model can only be set by the constructor.");
    }

    @Override
    public boolean addColumn(String name, RenderableTableModel.ColumnType columnType, String expression) {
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
        // No previous value is kept; the grouped model treats a null old value as a reason to
        // recalculate the whole column.
        return null;
    }
}

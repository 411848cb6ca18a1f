/*
 * Wraps a table model, registers itself as that model's listener, and re-fires each of its events
 * through the queuing superclass to this wrapper's own listeners. Cell reads and writes pass
 * straight to the wrapped model, so when an event is delivered later than it was fired, the data a
 * listener reads may already be newer than the event describes.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.EventQueuingModelImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Intercepts <code>TableModelEvent</code> and dispatches in a different thread.
 */
public class EventQueuingTableModel
        extends EventQueuingModelImpl<TableModelEvent>
        implements TableModel, TableModelListener {

    private final List<TableModelListener> listeners = new CopyOnWriteArrayList<TableModelListener>();
    private final TableModel model;

    public EventQueuingTableModel(boolean daemon, int threadPriority, TableModel model) {
        super(daemon, threadPriority, TableModelEvent.class);
        this.model = model;
        model.addTableModelListener(this);
    }

    /**
     * Delivers an event to each listener in registration order; the copy-on-write list lets
     * listeners be added or removed during delivery without disturbing the loop.
     */
    public void dispatchEvent(TableModelEvent evt) {
        for (TableModelListener l : listeners) {
            l.tableChanged(evt);
        }
    }

    /**
     * queues a copy of the event, as models may fire the same event object again with other rows.
     */
    public void tableChanged(TableModelEvent e) {
        // The copy names this wrapper as its source, so listeners see the wrapper rather than the
        // wrapped model.
        fireEvent(new XTableModelEvent(e, this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    public Class<?> getColumnClass(int columnIndex) {
        return model.getColumnClass(columnIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return model.isCellEditable(rowIndex, columnIndex);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return model.getValueAt(rowIndex, columnIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        model.setValueAt(aValue, rowIndex, columnIndex);
    }

    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
    }
}

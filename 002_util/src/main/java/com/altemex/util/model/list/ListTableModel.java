/*
 * Presents one column of a Swing TableModel as a ListModel. The list size is the table's row
 * count, and each element is the cell at that row in the chosen column. Each list listener is
 * wrapped in an adapter that is registered on the table and turns every table event into a list
 * event of matching kind over the same row range. Removal builds a fresh wrapper and relies on the
 * wrapper's equality to match the one added earlier.
 */
package com.altemex.util.model.list;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ListTableModel implements ListModel {

    /**
     * Adapts one ListDataListener to table events. Equality and hash come from the wrapped
     * listener, so two wrappers around the same listener are equal, and a wrapper also equals the
     * bare listener itself.
     */
    private static class ListDataTableModelListener implements TableModelListener {
        private final ListDataListener listener;

        public ListDataTableModelListener(ListDataListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ListDataTableModelListener) {
                return listener.equals(((ListDataTableModelListener) obj).listener);
            }
            if (obj instanceof ListDataListener) {
                return listener.equals((ListDataListener) obj);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            int listType;
            // DELETE and INSERT map to removed and added intervals. UPDATE and any other type
            // become CONTENTS_CHANGED, and the first and last rows are copied across unchanged.
            switch (e.getType()) {
                case TableModelEvent.DELETE:
                    listType = ListDataEvent.INTERVAL_REMOVED;
                    break;
                case TableModelEvent.INSERT:
                    listType = ListDataEvent.INTERVAL_ADDED;
                    break;
                default:
                    listType = ListDataEvent.CONTENTS_CHANGED;
            }
            ListDataEvent event = new ListDataEvent(e.getSource(), listType, e.getFirstRow(), e.getLastRow());
            if (listType == ListDataEvent.INTERVAL_REMOVED) {
                listener.intervalRemoved(event);
            } else if (listType == ListDataEvent.INTERVAL_ADDED) {
                listener.intervalAdded(event);
            } else {
                listener.contentsChanged(event);
            }
        }
    }

    private final TableModel tm;
    private final int columnIndex;

    public ListTableModel(TableModel tm) {
        // Shows the first column.
        this(tm, 0);
    }

    public ListTableModel(TableModel tm, int columnIndex) {
        this.tm = tm;
        this.columnIndex = columnIndex;
    }

    @Override
    public int getSize() {
        return tm.getRowCount();
    }

    @Override
    public Object getElementAt(int index) {
        return tm.getValueAt(index, columnIndex);
    }

    @Override
    public void addListDataListener(ListDataListener l) {
        tm.addTableModelListener(new ListDataTableModelListener(l));
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
        // This removes the earlier registration only if the table model matches listeners with
        // equals rather than identity, since this wrapper is a new object.
        tm.removeTableModelListener(new ListDataTableModelListener(l));
    }
}

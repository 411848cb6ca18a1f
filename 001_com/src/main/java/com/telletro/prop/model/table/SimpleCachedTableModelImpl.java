/*
 * Caches every cell of the nested model together with the value it held before its last refresh.
 * init rebuilds the rows eagerly when the structure changes or a whole-table event arrives. Finer
 * events only adjust the row list or mark cells stale in preTableChanged, and getValueAt refetches
 * a marked cell the next time it is read. getLastValueAt returns the previous value without
 * refreshing.
 */
package com.telletro.prop.model.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A simple cached table model that keeps the current and previous value of each cell.
 *
 */
public class SimpleCachedTableModelImpl extends XAbstractTableModel implements SimpleCachedTableModel {

    private static class Row {
        private final int width;
        private final Object[] data;
        private final Object[] lastData;
        /**
         * mask[i] true means the cached value of column i is stale and must be refetched.
         */
        private final boolean[] mask;

        Row(int width) {
            this.width = width;
            this.data = new Object[width];
            this.lastData = new Object[width];
            this.mask = new boolean[width];
            // A new row starts fully marked, so each of its cells is fetched on its first read.
            for (int i = 0; i < mask.length; i++)
                mask[i] = true;
        }

        int getWidth() {
            return width;
        }

        boolean isMarked(int column) {
            return mask[column];
        }

        void mark(int column) {
            // -1 means all columns, as in TableModelEvent.ALL_COLUMNS.
            if (column == -1) {
                for (int i = 0; i < mask.length; i++)
                    mask[i] = true;
            } else {
                mask[column] = true;
            }
        }

        void unmark(int column) {
            mask[column] = false;
        }

        void setAndUnmark(int column, Object o) {
            lastData[column] = data[column];
            data[column] = o;
            unmark(column);
        }

        Object getValueAt(int column) {
            return data[column];
        }

        Object getLastValueAt(int column) {
            return lastData[column];
        }
    }
    
    private final List<Row> rows = new ArrayList<Row>();

    public SimpleCachedTableModelImpl() {	
        super();
    }

    public SimpleCachedTableModelImpl(TableModel table, boolean raw) {
        super();
        setModel(table);
    }

    private void init()
    {
    	rows.clear();
        TableModel model = getModel();
        if (null == model)
        	return;
        int cc = model.getColumnCount();
        int rc = model.getRowCount();
        for (int i = 0; i < rc; i++) {
            Row r = new Row(cc);
            for (int j = 0; j < cc; j++)
                r.setAndUnmark(j, model.getValueAt(i, j));
            rows.add(r);
        }
    }
    @Override
    protected void modelSet(TableModel model, boolean structChanged) {
        if (structChanged)
            init();
    }

    @Override
    protected TableModelEvent preTableChanged(TableModelEvent e)    {
        // events of type -2 are passed through without touching the cache
        if (e.getType() == -2)
            return super.preTableChanged(e);
        // A row range ending at Integer.MAX_VALUE, or starting or ending at -1, covers the whole
        // table or its header, so the cache is rebuilt and all last values are lost.
        if (e.getLastRow() == Integer.MAX_VALUE || e.getFirstRow() == -1 || e.getLastRow() == -1) {
            init();	
        }
        else 
        {
            int i;
            int cc = getColumnCount();
            switch (e.getType())     {
                case TableModelEvent.DELETE:  {
                    // Removing at firstRow once per deleted row works because the list shifts left
                    // each time: rows 3 to 5 remove index 3 three times.
                    for (i = e.getFirstRow(); i <= e.getLastRow(); i++)
                        rows.remove(e.getFirstRow());
                    break;
                }
                case TableModelEvent.UPDATE: {
                    // Cells are only marked here; getValueAt fetches the new value lazily.
                    for (i = e.getFirstRow(); i <= e.getLastRow(); i++)
                        rows.get(i).mark(e.getColumn());
                }
                break;
                case TableModelEvent.INSERT: {
                    // Repeated inserts at firstRow build the new block in place, and each new Row
                    // starts fully marked.
                    for (i = e.getFirstRow(); i <= e.getLastRow(); i++)
                        rows.add(e.getFirstRow(), new Row(cc));
                }
                break;
            }
        }
        return super.preTableChanged(e);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The list throws if rowIndex is past the cached rows.
        Row r = rows.get(rowIndex);
        if (r.isMarked(columnIndex)) {
            // refresh data
            Object o = super.getValueAt(rowIndex, columnIndex);
            r.setAndUnmark(columnIndex, o);
        }
        return r.getValueAt(columnIndex);
    }

    public Object getLastValueAt(int rowIndex, int columnIndex) {
        Row r = rows.get(rowIndex);
        return r.getLastValueAt(columnIndex);
    }
}

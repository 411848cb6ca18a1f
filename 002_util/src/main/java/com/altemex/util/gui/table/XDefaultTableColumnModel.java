/*
 * Column model that can be tied to an XTable through setTable. While tied, every add, move and
 * remove of a column runs between that table's freeze() and unfreeze() calls. unfreeze sits in a
 * finally block, so it still runs if the superclass change throws. With no table set, each change
 * goes straight to DefaultTableColumnModel.
 */
package com.altemex.util.gui.table;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class XDefaultTableColumnModel extends DefaultTableColumnModel {
    private XTable xTable;

    /**
     * Linear search by equals over the current columns. Returns the first matching index, or -1
     * when the column is absent.
     */
    public int indexOf(TableColumn column) {
    for (int i=0; i<getColumnCount(); i++) {
            if (column.equals(getColumn(i))) {
                return i;
            }
    }
    return -1;
    }

    @Override
    public void addColumn(TableColumn aColumn) {
    if (xTable!=null) {
            try {
        xTable.freeze();
        super.addColumn(aColumn);
        } finally {
        xTable.unfreeze();
        }
    } else {
        super.addColumn(aColumn);
    }
    }

    @Override
    public void moveColumn(int columnIndex, int newIndex) {
    if (xTable!=null) {
            try {
        xTable.freeze();
        super.moveColumn(columnIndex, newIndex);
        }  finally {
        xTable.unfreeze();
        }
    } else {
        super.moveColumn(columnIndex, newIndex);
    }
    }

    @Override
    public void removeColumn(TableColumn column) {
    if (xTable!=null) {
            try {
        xTable.freeze();
        super.removeColumn(column);
        }  finally {
        xTable.unfreeze();
        }
    } else {
        super.removeColumn(column);
    }
    }

    /**
     * Passing null makes later column changes skip the freeze and unfreeze calls.
     */
    protected void setTable(XTable xTable) {
        this.xTable = xTable;
    }
}

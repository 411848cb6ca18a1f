/*
 * Hides the first row of the wrapped model by offsetting every row index by one and reporting one
 * fewer row.
 */
package com.telletro.prop.model.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/** Hides the first row of the underlying model, converting overlying rows and events to underlying model rows */
public class HiddenRowTableModel extends XAbstractTableModel implements NestedTableModel {

    public HiddenRowTableModel() {

    }

    public HiddenRowTableModel(TableModel model) {
        super(model);
    }

    @Override
    protected void modelSet(TableModel model, boolean structChanged) {
        // ignore
    }

    @Override
    public int getUnderlyingModelRow(int row) {
        return row + 1;
    }

    @Override
    public int getOverlyingModelRow(int row) {
        return row - 1;
    }

    @Override
    public int getRowCount() {
        return super.getRowCount() - 1;
    }

    @Override
    protected TableModelEvent preTableChanged(TableModelEvent e) {
        // Shifts event rows down by one to match the view: -1 and Integer.MAX_VALUE bounds keep
        // their whole-table meaning, and a first row of 0 is clamped to 0. For example, underlying
        // rows 2 to 5 become rows 1 to 4.
        return new TableModelEvent(this, -1 == e.getFirstRow() ? -1 : Math.max(0, e.getFirstRow() - 1),
                -1 == e.getLastRow() || Integer.MAX_VALUE == e.getLastRow() ? e.getLastRow() : e.getLastRow() - 1, e.getColumn(), e.getType());
    }

}

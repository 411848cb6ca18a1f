package com.telletro.prop.gui.table;

import java.awt.Point;

import javax.swing.JTable;

/**
 * Callback interface for attaching behavior to column click events
 * of a {@link JTable}.
 */
public interface TableColumnChooserListener
{
    /**
     * Fired when a specific column is chosen.
     *
     * @param pJTable    originating table
     * @param pPoint     where the click occurred
     * @param pmodel     index of the column within the model
     * @param pview      location of the column in the view
     */
    public void columnClicked(JTable pJTable,Point pPoint,int pmodel,int pview);
}

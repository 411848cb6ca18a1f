package com.telletro.prop.gui.table;

/**
 * Callback interface for reacting to when a {@link javax.swing.table.TableModel}
 * has been examined by the {@link TableModelScanner} under timer control.
 */
public interface TableModelScannerListener
{
     /**
      * Fired when the {@link javax.swing.table.TableModel} has been examined (each call back).
      * In response, client calls {@link TableModelScanner#getValues()} to get the 
      * current model values.
      * 
      * @param pScanner    scanner that examined the model
      */
    public void modelScanned(TableModelScanner pScanner);
}

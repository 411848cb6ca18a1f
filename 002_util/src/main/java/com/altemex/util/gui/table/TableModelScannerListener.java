/*
 * Callback told each time a TableModelScanner finishes a scan.
 */
package com.altemex.util.gui.table;

public interface TableModelScannerListener
{
	public void modelScanned(TableModelScanner pTableModelScanner);
}

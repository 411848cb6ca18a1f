/*
 * Callback for clicks on a table column, with position and count.
 */
package com.altemex.util.gui.table;

import java.awt.Point;

import javax.swing.JTable;

public interface TableColumnChooserListener
{
	public void columnClicked(JTable pTable, Point pPoint, int pColumn, int pClickCount);
}

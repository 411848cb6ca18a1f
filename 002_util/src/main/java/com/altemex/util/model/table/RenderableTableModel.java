/*
 * Extends the table model with a per-column rendering type and with adding or removing columns by
 * name, each reporting success as a boolean.
 */
package com.altemex.util.model.table;

import javax.swing.table.TableModel;

public interface RenderableTableModel extends TableModel {
	public enum ColumnHeaderType { Important, Unknown }

	public enum ColumnType { Unknown, Progress, Dollars, Cents, Quantity, String, Date, Time, DateTime, PcTime, Percentage, Boolean, AvgPrice, Fraction }
	
	public ColumnType getRenderingHint(int columnIndex);

	public boolean addColumn(String name, ColumnType columnType, String expression);

	public boolean removeColumn(String name);
}

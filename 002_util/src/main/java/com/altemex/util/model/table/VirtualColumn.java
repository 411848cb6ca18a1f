/*
 * Contract for a computed table column. Each value call receives the source TableModel and a map
 * of sibling columns keyed by name, so a column can read other columns to produce or store a row's
 * value. Columns are cloneable and hold a reference to their owning model.
 */
package com.altemex.util.model.table;

import java.util.Map;

import javax.swing.table.TableModel;

public interface VirtualColumn extends Cloneable {
	public Object getValueAt(TableModel src,
			Map<String, VirtualColumn> parentColumns, int row);

	public void setValueAt(TableModel src,
			Map<String, VirtualColumn> parentColumns, int row, Object value);

	public boolean isCellEditable(Map<String, VirtualColumn> parentColumns,
			int row);

	public String getColumnName();

	public Class getColumnClass();

	public RenderableTableModel.ColumnType getRenderingHint();

	public void clear();

	public boolean interestedIn(int index, VirtualColumn source);

	public void setParent(VirtualColumnTableModel vctm);

	public VirtualColumnTableModel getParent();

	public VirtualColumn clone() throws CloneNotSupportedException;
}

/*
 * Describes a table model that wraps an underlying TableModel and translates row and column
 * indexes between the two.
 */
package com.altemex.util.model.table;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

public interface NestedTableModel extends RenderableTableModel {

	public TableModel getModel();
	
	public void setModel(TableModel underlyingModel);

	public int getUnderlyingModelRow(int row);
	
	public int getOverlyingModelRow(int row);

	public int getUnderlyingModelColumn(int column);

	public Object getLastValueAt(int rowIndex,int columnIndex);
	
	public JComponent getDebugPanel();
		
}

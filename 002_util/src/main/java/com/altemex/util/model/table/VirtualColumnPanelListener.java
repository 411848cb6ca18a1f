/*
 * Receives the name, type and expression entered when the panel's OK button is pressed.
 */
package com.altemex.util.model.table;

import com.altemex.util.model.table.RenderableTableModel.ColumnType;

public interface VirtualColumnPanelListener {
	public void createColumn(String name, ColumnType columnType,
			String expression);
}

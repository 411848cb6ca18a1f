/*
 * Combines the table model and result set viewer interfaces and adds no members of its own.
 */
package com.altemex.util.model.table;

import com.altemex.util.gui.ResultSetViewer;

import javax.swing.table.TableModel;

public interface ResultSetTableModel extends TableModel, ResultSetViewer {
	
}

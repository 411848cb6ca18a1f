package com.telletro.prop.model.table;

import com.telletro.prop.gui.ResultSetViewer;

import javax.swing.table.TableModel;

/**
 * A {@link TableModel} triggered by the results of a {@link java.sql.ResultSet}
 * 
 */
public interface ResultSetTableModel extends TableModel, ResultSetViewer {

}

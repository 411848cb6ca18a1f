package com.telletro.prop.model.table;

import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * a virtual column whose value depends on the whole table. It sees each event of the underlying
 * model before the {@link VirtualColumnTableModel} forwards it.
 */
public interface StatefulVirtualColumn extends VirtualColumn {

	public void tableChanged(TableModelEvent e, TableModel model, Map<String, VirtualColumn> peers);

}

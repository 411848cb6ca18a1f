/*
 * Table-model interface whose rows are ObjectWrapper entries; it adds no members of its own.
 */
package com.altemex.util.rmi;

import com.altemex.util.model.table.ObjectListTableModel;

public interface RemoteObjectTableModel extends ObjectListTableModel<ObjectWrapper> {

}

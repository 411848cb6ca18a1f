/*
 * Table model interface whose rows are ObjectWrapper instances; it adds no members.
 */
package com.telletro.prop.rmi;

import com.telletro.prop.model.table.ObjectListTableModel;

public interface LocalObjectTableModel extends ObjectListTableModel<ObjectWrapper> {

}

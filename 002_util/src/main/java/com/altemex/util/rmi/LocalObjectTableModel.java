/*
 * Table model type whose rows are ObjectWrapper instances, implemented by
 * LocalObjectTableModelImpl.
 */
package com.altemex.util.rmi;

import com.altemex.util.model.table.ObjectListTableModel;

public interface LocalObjectTableModel extends ObjectListTableModel<ObjectWrapper>
{

}

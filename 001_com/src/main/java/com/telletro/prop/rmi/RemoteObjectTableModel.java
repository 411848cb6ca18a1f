package com.telletro.prop.rmi;

import com.telletro.prop.model.table.ObjectListTableModel;

/**
 * A table model to display remote objects.
 * @see ObjectWrapper
 * @see RemoteObjectTableModelImpl
 *
 */
public interface RemoteObjectTableModel extends ObjectListTableModel<ObjectWrapper> {

}

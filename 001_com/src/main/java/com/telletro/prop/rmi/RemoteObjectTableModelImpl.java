/*
 * Shows ObjectWrapper rows in a table, with columns for the wrapped object, its proxy flag, its
 * LIH flag and its class.
 */
package com.telletro.prop.rmi;

import com.telletro.prop.model.table.ObjectListTableModelImpl;
import com.telletro.prop.model.table.RenderableTableModel;

/**
 * Implements a table model to display remote objects.
 * @see RemoteObjectTableModel
 * @see ObjectWrapper
 *
 */
public class RemoteObjectTableModelImpl extends ObjectListTableModelImpl<ObjectWrapper>
	implements RemoteObjectTableModel {

	public RemoteObjectTableModelImpl() {
		super(ObjectWrapper.class, true);
	}

	@Override
	public void buildColumns() {
		// Each column pairs a header with a method name and an empty argument array; the last name
		// is the dotted path "getObject.getClass".
		addColumn("Remote Object", "getObject", new Object[0], RenderableTableModel.ColumnType.Unknown);
		addColumn("Proxy", "isProxy", new Object[0], RenderableTableModel.ColumnType.Unknown);
		addColumn("LIH", "isLocalInvocationHandler", new Object[0], RenderableTableModel.ColumnType.Unknown);
		addColumn("Class", "getObject.getClass", new Object[0], RenderableTableModel.ColumnType.Unknown);
	}

}

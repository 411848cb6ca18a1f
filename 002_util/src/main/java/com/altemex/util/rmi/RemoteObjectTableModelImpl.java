/*
 * Table model listing ObjectWrapper rows in four columns, each read through an accessor named on
 * the row.
 */
package com.altemex.util.rmi;

import com.altemex.util.model.table.ObjectListTableModelImpl;
import com.altemex.util.model.table.RenderableTableModel;

public class RemoteObjectTableModelImpl extends ObjectListTableModelImpl<ObjectWrapper> implements RemoteObjectTableModel {
	public RemoteObjectTableModelImpl() {
		super(ObjectWrapper.class, true);
	}

	/**
	 * Each column names the row accessor it reads, passing an empty argument array and an unknown
	 * column type.
	 */
	public void buildColumns() {
		addColumn("Remote Object","getObject",new Object[0],RenderableTableModel.ColumnType.Unknown);
		addColumn("Proxy","isProxy",new Object[0],RenderableTableModel.ColumnType.Unknown);
		addColumn("LIH","isLocalInvocationHandler",new Object[0],RenderableTableModel.ColumnType.Unknown);
		addColumn("Class","getObject.getClass",new Object[0],RenderableTableModel.ColumnType.Unknown);
	}
}

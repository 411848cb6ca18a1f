/*
 * Table model over ObjectWrapper rows with four columns: the wrapped object, whether it is a
 * proxy, whether it is a local invocation handler, and its class.
 */
package com.telletro.prop.rmi;

import com.telletro.prop.model.table.ObjectListTableModelImpl;
import com.telletro.prop.model.table.RenderableTableModel;

public class LocalObjectTableModelImpl extends ObjectListTableModelImpl<ObjectWrapper> implements LocalObjectTableModel {

	public LocalObjectTableModelImpl() {
		super(ObjectWrapper.class, true);
	}

	@Override
	public void buildColumns() {
		// Each column gives a header, a method name as a string and an empty argument array.
		addColumn("Local Object", "getObject", new Object[] {}, RenderableTableModel.ColumnType.Unknown);
		addColumn("Proxy", "isProxy", new Object[] {}, RenderableTableModel.ColumnType.Unknown);
		addColumn("LIH", "isLocalInvocationHandler", new Object[] {}, RenderableTableModel.ColumnType.Unknown);
		addColumn("Class", "getObject.getClass", new Object[] {}, RenderableTableModel.ColumnType.Unknown);
	}
}

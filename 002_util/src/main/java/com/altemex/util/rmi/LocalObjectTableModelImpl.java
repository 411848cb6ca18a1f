/*
 * Table model of ObjectWrapper rows, with four columns showing the wrapped object, its proxy and
 * handler flags, and its class.
 */
package com.altemex.util.rmi;

import com.altemex.util.model.table.ObjectListTableModelImpl;
import com.altemex.util.model.table.RenderableTableModel;

public class LocalObjectTableModelImpl extends ObjectListTableModelImpl<ObjectWrapper> implements LocalObjectTableModel
{

	public LocalObjectTableModelImpl()
	{
		super(ObjectWrapper.class,true);
	}
	
	@Override
	public void buildColumns()
	{
    	// Each column gives a header, the accessor name read from the row, an empty argument array
    	// and an Unknown column type.
    	addColumn("Local Object", "getObject", new Object[0], RenderableTableModel.ColumnType.Unknown);
    	addColumn("Proxy","isProxy", new Object[0], RenderableTableModel.ColumnType.Unknown);
    	addColumn("LIH","isLocalInvocationHandler", new Object[0], RenderableTableModel.ColumnType.Unknown);
    	addColumn("Class","getObject.getClass", new Object[0], RenderableTableModel.ColumnType.Unknown);
    }

}

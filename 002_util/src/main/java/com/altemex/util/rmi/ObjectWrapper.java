/*
 * Row type for the local object table: one wrapped object plus two flags.
 */
package com.altemex.util.rmi;

import com.altemex.util.model.table.ListenableObject;

public interface ObjectWrapper extends ListenableObject
{
	public Object getObject();
	public boolean isProxy();
	public boolean isLocalInvocationHandler();
}

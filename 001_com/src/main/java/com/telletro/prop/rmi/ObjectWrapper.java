/*
 * Exposes a wrapped object and flags for whether it is a proxy or local invocation handler.
 */
package com.telletro.prop.rmi;

import com.telletro.prop.model.table.ListenableObject;

public interface ObjectWrapper extends ListenableObject {

	public Object getObject();
	public boolean isProxy();
	public boolean isLocalInvocationHandler();
}

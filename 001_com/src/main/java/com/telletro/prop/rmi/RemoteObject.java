package com.telletro.prop.rmi;

/**
 * A {@code RemoteObject} is the interface given to client proxies of remote objects
 * whose interface is {@code Object}.
 * @see RemoteObjectTableModel
 * @see RemoteObjectTableModelImpl
 *
 */
public interface RemoteObject {

	/**
	 * Returns true if these two are the same object.<br/>
	 * 
	 * @param obj
	 */
	public boolean equals(RemoteObject obj);
}

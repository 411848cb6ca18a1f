/*
 * Remote callback through which table-change events arrive over RMI.
 */
package com.altemex.util.rmi.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteTableModelListener extends Remote {
	public void tableChanged(RemoteTableModelEvent e)
			throws RemoteException;
}

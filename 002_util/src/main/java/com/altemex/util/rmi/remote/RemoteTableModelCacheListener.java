/*
 * Remote callback invoked through RMI with a RemoteTableModelCacheUpdate.
 */
package com.altemex.util.rmi.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteTableModelCacheListener extends Remote {
	void tableCacheUpdate(RemoteTableModelCacheUpdate update)
		throws RemoteException;
}

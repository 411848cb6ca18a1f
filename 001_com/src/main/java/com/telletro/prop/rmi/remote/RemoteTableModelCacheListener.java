/*
 * Remote callback that receives RemoteTableModelCacheUpdate batches, registered through
 * addTableModelCacheListener.
 */
package com.telletro.prop.rmi.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteTableModelCacheListener extends Remote {
	
		public void tableCacheUpdate(RemoteTableModelCacheUpdate rtmcu) throws RemoteException;
}

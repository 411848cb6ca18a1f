package com.telletro.prop.rmi.deprecated;

import com.telletro.prop.rmi.remote.RemoteTableModelCacheUpdate;

/**
 * Local counterpart of RemoteTableModelCacheListener. Its method declares no RemoteException.
 */
public interface TableModelCacheListener {
	/**
	 * Indicates a table cache has been updated.
	 */
	public void tableCacheUpdate(RemoteTableModelCacheUpdate tme);
}

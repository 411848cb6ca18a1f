/*
 * Local callback that receives table cache snapshots and declares no RemoteException.
 */
package com.altemex.util.rmi.deprecated;

import com.altemex.util.rmi.remote.RemoteTableModelCacheUpdate;

public interface TableModelCacheListener {
	void tableCacheUpdate(RemoteTableModelCacheUpdate rtmcu);
}

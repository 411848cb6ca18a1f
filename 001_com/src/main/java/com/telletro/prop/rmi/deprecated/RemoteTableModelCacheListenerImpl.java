/*
 * Exported RMI object that receives cache updates from the remote side and passes each one,
 * unchanged, to the TableModelCacheListener given at construction; LocalTableModelImpl hands in
 * itself, so updates reach its tableCacheUpdate.
 */
package com.telletro.prop.rmi.deprecated;

import com.telletro.prop.rmi.remote.RemoteTableModelCacheListener;
import com.telletro.prop.rmi.remote.RemoteTableModelCacheUpdate;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RemoteTableModelCacheListenerImpl extends UnicastRemoteObject implements RemoteTableModelCacheListener {
	private final TableModelCacheListener tableModelCacheListener;

	public RemoteTableModelCacheListenerImpl(
			final TableModelCacheListener tableModelCacheListener) throws RemoteException {
		super();
		this.tableModelCacheListener = tableModelCacheListener;
	}

	public void tableCacheUpdate(
			final RemoteTableModelCacheUpdate rtmcu) throws RemoteException {
		tableModelCacheListener.tableCacheUpdate(rtmcu);
	}
}

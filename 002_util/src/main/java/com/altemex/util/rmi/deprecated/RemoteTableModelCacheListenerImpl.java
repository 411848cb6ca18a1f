/*
 * Exports a local TableModelCacheListener over RMI: as a UnicastRemoteObject it becomes remotely
 * callable when constructed, and each remote tableCacheUpdate call is passed straight to the
 * wrapped listener.
 */
package com.altemex.util.rmi.deprecated;

import com.altemex.util.rmi.remote.RemoteTableModelCacheListener;
import com.altemex.util.rmi.remote.RemoteTableModelCacheUpdate;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * This class is used to provide a Remote RemoteTableModelCacheListener wrapper
 * on a local TableModelCacheListener.
 */
public class RemoteTableModelCacheListenerImpl extends UnicastRemoteObject implements RemoteTableModelCacheListener {
    private final TableModelCacheListener tableModelCacheListener;

    public RemoteTableModelCacheListenerImpl(final TableModelCacheListener tableModelCacheListener) throws RemoteException {
        this.tableModelCacheListener = tableModelCacheListener;
    }

    public void tableCacheUpdate(final RemoteTableModelCacheUpdate rtmcu) throws RemoteException {
        // Runs on an RMI runtime thread, so the wrapped listener receives updates off the caller's
        // thread.
        tableModelCacheListener.tableCacheUpdate(rtmcu);
    }

}

/*
 * Remote counterpart of Swing's TableModelEvent: gives its column, row range, type and source over
 * RMI, and can also return a TableModelEvent.
 */
package com.altemex.util.rmi.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.swing.event.TableModelEvent;

public interface RemoteTableModelEvent extends Remote {
	int getColumn() throws RemoteException;

	int getFirstRow() throws RemoteException;

	int getLastRow() throws RemoteException;

	int getType() throws RemoteException;

	TableModelEvent getTableModelEvent() throws RemoteException;
	
	Object getSource() throws RemoteException;
}

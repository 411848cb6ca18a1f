/*
 * Exported remote view of a Swing TableModelEvent that exposes its column, row range and type over
 * RMI and reports the given RemoteTableModel as the event source.
 */
package com.telletro.prop.rmi.deprecated;

import com.telletro.prop.rmi.remote.RemoteTableModel;
import com.telletro.prop.rmi.remote.RemoteTableModelEvent;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.event.TableModelEvent;

public class RemoteTableModelEventImpl extends UnicastRemoteObject implements RemoteTableModelEvent {

	TableModelEvent tme;
	
	RemoteTableModel remoteTableModel;
	
	public RemoteTableModelEventImpl(RemoteTableModel remoteTableModel, TableModelEvent tme) throws RemoteException {
		super();
		this.remoteTableModel = remoteTableModel;
		this.tme = tme;
	}

	public int getColumn() throws RemoteException {
		return tme.getColumn();
	}

	public int getFirstRow() throws RemoteException {
		return tme.getFirstRow();
	}

	public int getLastRow() throws RemoteException {
		return tme.getLastRow();
	}

	public int getType() throws RemoteException {
		return tme.getType();
	}

	/**
	 * Returns the remote model handed to the constructor, not the wrapped event's own source.
	 */
	public Object getSource() throws RemoteException {
		return remoteTableModel;
	}

	/**
	 * Gives local callers the wrapped event itself.
	 */
	public TableModelEvent getTableModelEvent() {
		return tme;
	}

}

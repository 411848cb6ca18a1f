package com.telletro.prop.rmi.deprecated;

import com.telletro.prop.rmi.remote.RemoteTableModelEvent;
import com.telletro.prop.rmi.remote.RemoteTableModelListener;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Implements the RemoteTableModelListener, passing remote events on to a local TableModelListener.
 */
public class RemoteTableModelListenerImpl extends UnicastRemoteObject implements RemoteTableModelListener {
	
	private TableModel localTableModel; // source of the forwarded events
	private TableModelListener localTableModelListener; // the seeded listener so we can pass events to them

	/**
	 * Exported on creation, so the server can call back into this JVM.
	 */
	public RemoteTableModelListenerImpl(TableModel tableModel, TableModelListener localListener) throws RemoteException {
		this.localTableModel = tableModel;
		this.localTableModelListener = localListener;
	}

	@Override
	public void tableChanged(RemoteTableModelEvent tme) throws RemoteException {
		// Rebuilds a Swing event with the local model as its source, so local listeners see their
		// own table rather than the remote one.
		this.localTableModelListener.tableChanged(new TableModelEvent(localTableModel,tme.getFirstRow(),tme.getLastRow(),tme.getColumn(),tme.getType()));
	}

}

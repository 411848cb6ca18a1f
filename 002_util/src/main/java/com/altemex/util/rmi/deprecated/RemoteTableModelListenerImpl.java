/*
 * Receives remote table events over RMI and replays each one to a local Swing listener as a
 * TableModelEvent. Its source is the given local model, so client code can treat the remote table
 * like a local one.
 */
package com.altemex.util.rmi.deprecated;

import com.altemex.util.rmi.remote.RemoteTableModelEvent;
import com.altemex.util.rmi.remote.RemoteTableModelListener;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RemoteTableModelListenerImpl extends UnicastRemoteObject implements RemoteTableModelListener {

	private TableModel localTableModel;
	private TableModelListener localTableModelListener;

	public RemoteTableModelListenerImpl(TableModel tableModel,
			TableModelListener localListener) throws RemoteException {
		localTableModel = tableModel;
		localTableModelListener = localListener;
	}

	@Override
	public void tableChanged(RemoteTableModelEvent tme) throws RemoteException {
		// The row range, column and event type are copied; only the event source is replaced by
		// the local model.
		localTableModelListener.tableChanged(new TableModelEvent(
				localTableModel, tme.getFirstRow(), tme
						.getLastRow(), tme.getColumn(), tme.getType()));
	}

}

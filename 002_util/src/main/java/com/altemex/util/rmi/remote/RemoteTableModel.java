/*
 * Table model reachable through Java RMI, so every call may throw RemoteException. It follows the
 * Swing TableModel's cell, column and listener methods, using remote listener types. It adds a
 * separate cache-listener registration, per-column rendering hints, a boolean poll, a remote
 * toString and adding or removing columns by name.
 */
package com.altemex.util.rmi.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteTableModel extends Remote {
	int getColumnCount() throws RemoteException;

	int getRowCount() throws RemoteException;

	boolean isCellEditable(int rowIndex, int columnIndex)
			throws RemoteException;

	Class getColumnClass(int c) throws RemoteException;

	Object getValueAt(int rowIndex, int columnIndex) throws RemoteException;

	void setValueAt(Object aValue, int rowIndex, int columnIndex)
			throws RemoteException;

	String getColumnName(int c) throws RemoteException;
	
	void addTableModelListener(RemoteTableModelListener l) throws RemoteException;

	void removeTableModelListener(RemoteTableModelListener l) throws RemoteException;

	void addTableModelCacheListener(RemoteTableModelCacheListener l) throws RemoteException;

	void removeTableModelCacheListener(RemoteTableModelCacheListener l) throws RemoteException;
	
	String getRenderingHint(int columnIndex) throws RemoteException;
	
	boolean poll() throws RemoteException;
	
	String remoteToString() throws RemoteException;
	
	/**
	 * The column type arrives as a String, unlike the Class returned by getColumnClass.
	 */
	boolean addColumn(String name, String klass, String renderingHint) throws RemoteException;
	
	boolean removeColumn(String name) throws RemoteException;
}

/*
 * RMI counterpart of Swing's TableModel, so a table held in another JVM can be queried and edited
 * remotely. It offers the same cell, column and editability calls, and each of them can fail with
 * RemoteException. Clients register remote callbacks for change events and for cache update
 * batches. Beyond TableModel it adds a per-column rendering hint string, poll, a remotely callable
 * string form, and adding or removing columns by name, with the data class passed as a string.
 */
package com.telletro.prop.rmi.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteTableModel extends Remote {

    public int getColumnCount() throws RemoteException;

    public int getRowCount() throws RemoteException;

    public boolean isCellEditable(int rowIndex, int columnIndex) throws RemoteException;

    public Class getColumnClass( int columnIndex ) throws RemoteException;

    public Object getValueAt( int r, int c ) throws RemoteException;
    
    public void setValueAt( Object o, int r, int c ) throws RemoteException;

    public String getColumnName( int ci ) throws RemoteException;

    /**
     * Add a client listener
     */
    public void addTableModelListener( RemoteTableModelListener l ) throws RemoteException;

    public void removeTableModelListener( RemoteTableModelListener l ) throws RemoteException;
    
    public void addTableModelCacheListener( RemoteTableModelCacheListener l ) throws RemoteException;
    
    public void removeTableModelCacheListener( RemoteTableModelCacheListener l ) throws RemoteException;
    
    public String getRenderingHint(int c) throws RemoteException;
    
    public boolean poll() throws RemoteException;
    
    public String remoteToString() throws RemoteException;
    
    public boolean addColumn(String name,String dataClass,String hints) throws RemoteException;

    public boolean removeColumn(String name) throws RemoteException;

}

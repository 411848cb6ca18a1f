/*
 * Remote view of a Swing TableModelEvent. It gives the affected column, the first and last rows,
 * the event type and the source, and can also hand back the event as a TableModelEvent.
 */
package com.telletro.prop.rmi.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.swing.event.TableModelEvent;

public interface RemoteTableModelEvent extends Remote {

        public int getColumn() throws RemoteException;

        public int getFirstRow() throws RemoteException;

        public int getLastRow() throws RemoteException;

        public int getType() throws RemoteException;

        public TableModelEvent getTableModelEvent() throws RemoteException;
        
        public Object getSource() throws  RemoteException;


}

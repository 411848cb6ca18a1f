/*
 * Exposes a local Swing TableModel to remote clients over RMI, optionally binding it in the RMI
 * registry and always listening to the local model for changes. Remote reads are passed to the
 * local model, with column classes and cell values converted into forms a client can receive. Each
 * local change first goes to cache listeners as a RemoteTableModelCacheUpdate holding a full
 * snapshot or a row range, then to plain remote listeners as an event. A listener whose call
 * throws RemoteException is dropped. Registration and dispatch share one lock, and a static map
 * lets a TableModel nested in a cell reuse its existing remote wrapper.
 */
package com.altemex.util.rmi.deprecated;

import com.altemex.util.EventQueuingModelImpl;
import com.altemex.util.model.table.RenderableTableModel;
import com.altemex.util.rmi.RemoteInvocationHandlerImpl;
import com.altemex.util.rmi.remote.RemoteTableModel;
import com.altemex.util.rmi.remote.RemoteTableModelCacheListener;
import com.altemex.util.rmi.remote.RemoteTableModelCacheUpdate;
import com.altemex.util.rmi.remote.RemoteTableModelEvent;
import com.altemex.util.rmi.remote.RemoteTableModelListener;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RemoteTableModelImpl extends UnicastRemoteObject implements RemoteTableModel, TableModelListener {

	/**
	 * Synchronized sets, because dispatch removes failing listeners while RMI threads may add or
	 * remove others.
	 */
	Set<RemoteTableModelListener> remoteListeners = Collections.synchronizedSet(new HashSet<RemoteTableModelListener>());
	Set<RemoteTableModelCacheListener> cacheListeners = Collections.synchronizedSet(new HashSet<RemoteTableModelCacheListener>());
	Map<String, EventQueue> queue = Collections.synchronizedMap(new HashMap<String, EventQueue>());

	TableModel localTableModel;
	
	String rmiName;

	/**
	 * Shared by all instances; every constructor adds its local model here, and
	 * getRemoteTableModel looks wrappers up by local model.
	 */
	private static final Map<TableModel, RemoteTableModel> remoteTables = Collections
			.synchronizedMap(new HashMap<TableModel, RemoteTableModel>());
	
	/**
	 * Serializes listener registration with dispatch, so no cache listener can be added between
	 * building a snapshot and sending it.
	 */
	private final Object eventLock = new Object();
    
	protected Object getEventLock() {
		return eventLock;
	}
	
	/**
	 * Routes each queued object by its type to this queue's single cache listener or event
	 * listener, and drops that listener from the owning set when its call throws RemoteException.
	 */
	private final class EventQueue extends EventQueuingModelImpl<Object> {

		private RemoteTableModelListener listener;
		private RemoteTableModelCacheListener cacheListener;

		EventQueue() {
			super(true, 5, new ArrayList<Object>(), Object.class);
			setInterval(0);
		}

		@Override
		public void dispatchEvent(Object evt) {
				// Objects of any other type are ignored.
				if (evt instanceof RemoteTableModelCacheUpdate) {
					try {
						cacheListener.tableCacheUpdate((RemoteTableModelCacheUpdate) evt);
					} catch (RemoteException ce) {
						ce.printStackTrace();
	                	cacheListeners.remove(cacheListener);
					}

				}
				else if (evt instanceof RemoteTableModelEvent) {
					try {
						listener.tableChanged((RemoteTableModelEvent) evt);
					} catch (RemoteException ce) {
						System.err.println("Dropping client because of...");
						ce.printStackTrace();
						remoteListeners.remove(listener);
					}
				}
		}
	}

	/**
	 * Returns the wrapper already made for localModel, or builds one that uses this instance's
	 * rmiName as its prefix; the new wrapper's constructor adds itself to remoteTables, so later
	 * calls find it.
	 */
	private final synchronized RemoteTableModel getRemoteTableModel(TableModel localModel)
			throws RemoteException, MalformedURLException {
		if (remoteTables.containsKey(localModel)) {
			return remoteTables.get(localModel);
		}
		RemoteTableModel remoteModel = new RemoteTableModelImpl(localModel,rmiName);
		return remoteModel;
	}

	/**
	 * Remote and Serializable classes pass unchanged, a non-serializable TableModel class is
	 * reported as RemoteTableModel so clients see the type getValueAt will return, and any other
	 * class also passes unchanged.
	 */
	private final static Class remotableClass(Class cls) {
		if (Remote.class.isAssignableFrom(cls)
				|| Serializable.class.isAssignableFrom(cls)) {
			// Good to go, send this class explicitly
			return cls;
		} else if (TableModel.class.isAssignableFrom(cls)) {
			// Send this class as a RemoteTableModel
			return RemoteTableModel.class;
		} else {
			// Otherwise send the class unchanged
			return cls;
		}
	}

	/**
	 * Null stays null, serializable or remote values are sent as they are, a non-serializable
	 * TableModel is replaced by its remote wrapper, and anything else goes to
	 * RemoteInvocationHandlerImpl.marshal. Any exception caught here is printed and the cell is
	 * sent as null, so the remote call itself still succeeds.
	 */
	private final Object remotableObject(Object obj) {
		if (obj == null) {
			return null;
		}
		Class cls = obj.getClass();
		
		if (Serializable.class.isAssignableFrom(cls)
				|| Remote.class.isAssignableFrom(cls)) {
			// Good to go, send this class explicitly
			return obj;
		} else if (TableModel.class.isAssignableFrom(cls)) {
			// Send this object as a RemoteTableModel
			try {
				return getRemoteTableModel((TableModel) obj);
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
		} else {
            try {
				return RemoteInvocationHandlerImpl.marshal(obj, cls);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Column classes, names and rendering hints are filled only for a null event or a HEADER_ROW
	 * event; rendering hints stay null unless the model is a RenderableTableModel.
	 */
	private RemoteTableModelCacheUpdate buildUpdate(TableModelEvent tme) {
		Class[] changedClasses = null;
		String[] changedNames = null;
		String[] changedRenderingHints = null;
		if (tme == null || tme.getFirstRow() == TableModelEvent.HEADER_ROW) {
			int ccount = localTableModel.getColumnCount();
			changedClasses = new Class[ccount];
			changedNames = new String[ccount];
			if (localTableModel instanceof RenderableTableModel) {  
				changedRenderingHints = new String[ccount];
				for (int i = 0; i < ccount; i++) {
					changedRenderingHints[i] = ((RenderableTableModel)localTableModel).getRenderingHint(i).toString();
				}
			}
			for (int i = 0; i < ccount; i++) {
				changedClasses[i] = remotableClass(localTableModel
						.getColumnClass(i));
				changedNames[i] = localTableModel.getColumnName(i);
			}
		}
		// These stay -1, with null arrays, unless one of the two branches below fills them; row
		// and column counts are set only for a full snapshot.
		int countRows = -1;
		int countColumns = -1;
		int rowStart = -1;
		int rowEnd = -1;
		boolean changedEditable[][] = null;
		Object changedRows[][] = null;
		// Structural changes and events that reach Integer.MAX_VALUE resend the whole table. For
		// an empty table countRows is 0, so rowEnd is -1 and both arrays have zero rows.
		if (tme == null
				|| tme.getFirstRow() == TableModelEvent.HEADER_ROW
				|| tme.getType() == TableModelEvent.DELETE
				|| tme.getType() == TableModelEvent.INSERT
				|| tme.getLastRow() == Integer.MAX_VALUE) {
			countRows = localTableModel.getRowCount();
			countColumns = localTableModel.getColumnCount();
			rowStart = 0;
			rowEnd = countRows - 1;
			changedEditable = new boolean[rowEnd - rowStart + 1][countColumns];
			changedRows = new Object[rowEnd - rowStart + 1][countColumns];
			for (int i = 0; i < rowEnd - rowStart + 1; i++) {
				for (int j = 0; j < countColumns; j++) {
					changedRows[i][j] = remotableObject(localTableModel
							.getValueAt(i,j));					
                    changedEditable[i][j] = localTableModel.isCellEditable(i, j);
				}
			}
		} else if (tme.getType() == TableModelEvent.UPDATE) {
			// Partial update: with firstRow 2 and lastRow 4, three rows are sent and model rows 2
			// to 4 land at array indexes 0 to 2. An open-ended range never gets here, because the
			// branch above catches lastRow Integer.MAX_VALUE.
			rowStart = tme.getFirstRow();
			rowEnd = tme.getLastRow();
			changedEditable = new boolean[rowEnd - rowStart + 1][localTableModel
					.getColumnCount()];
			changedRows = new Object[rowEnd - rowStart + 1][localTableModel
					.getColumnCount()];
			for (int i = 0; i < rowEnd - rowStart + 1; i++) {
				for (int j = 0; j < localTableModel.getColumnCount(); j++) {
					changedEditable[i][j] = localTableModel.isCellEditable(
							rowStart + i, j);
					changedRows[i][j] = remotableObject(localTableModel
							.getValueAt(rowStart + i, j));
				}
			}
		}
		RemoteTableModelCacheUpdate rtmcu = new RemoteTableModelCacheUpdate(
				changedRows, rowStart, rowEnd, changedClasses, changedNames,
				changedEditable, countRows, countColumns, changedRenderingHints);
		return rtmcu;	
	}

	/**
	 * Builds one update object and sends the same object to every cache listener, removing any
	 * listener whose call throws RemoteException.
	 */
	private void sendCacheUpdates(TableModelEvent tme) {
		synchronized (getEventLock()) {
			RemoteTableModelCacheUpdate rtmcu = null;
			// The snapshot is built only when someone will receive it. Additions also take
			// eventLock, so the set cannot gain a member between this check and the loop.
			if (!cacheListeners.isEmpty()) {
				rtmcu = buildUpdate(tme);
			}
			synchronized(cacheListeners) {
				// Copying to an array lets the loop remove failing listeners without disturbing
				// the iteration.
				RemoteTableModelCacheListener[] listeners = cacheListeners.toArray(new RemoteTableModelCacheListener[0]);
				for (int i = 0; i < listeners.length; i++) {
                    try {
                    	listeners[i].tableCacheUpdate(rtmcu);
    				} catch (RemoteException ce) {
    					ce.printStackTrace();
                    	cacheListeners.remove(listeners[i]);
    				}					
				}
			}

		}
	}	
	
	/**
	 * Cache listeners are updated before event listeners. A null event, as sent by
	 * addTableModelCacheListener, produces a full snapshot for cache listeners but no event for
	 * plain listeners.
	 */
	@Override
	public void tableChanged(TableModelEvent tme) {
		synchronized (getEventLock()) {
			sendCacheUpdates(tme);
			
			if (tme != null) {
		        // Iterates over a copy so that listeners dropped after a RemoteException can be
		        // removed during the loop.
		        RemoteTableModelListener[] listeners = remoteListeners.toArray(new RemoteTableModelListener[0]);
		        for (int i = 0; i < listeners.length; i++) {
		           RemoteTableModelListener listener = listeners[i];
					try {
	                    listener.tableChanged(new RemoteTableModelEventImpl(this,tme));
					} catch (RemoteException ce) {
						System.err.println("Dropping client because of...");
						ce.printStackTrace();
						remoteListeners.remove(listener);
					}
		        }
			}
		}
	}

	/**
	 * With no name the wrapper is not bound in the registry, so clients reach it only when it is
	 * returned as a value, as getRemoteTableModel does.
	 */
	public RemoteTableModelImpl(TableModel local) throws RemoteException,
			MalformedURLException {
		this(local, null);
	}

	/**
	 * With a prefix, the binding name is "prefix/" followed by the local model's toString(), and
	 * rebind replaces any existing binding with that name. The wrapper then starts listening to
	 * the local model and records itself in remoteTables.
	 */
	public RemoteTableModelImpl(TableModel local, String prefixRmiName) throws RemoteException,
			MalformedURLException {
		localTableModel = local;
		if (prefixRmiName != null) {
			rmiName = (prefixRmiName == null ? ""
					: (prefixRmiName + "/"))
					+ local.toString();
			Naming.rebind(rmiName, this);
			System.err.println("Bound " + rmiName);
		}
		local.addTableModelListener(this);
		remoteTables.put(local, this);
	}

	@Override
	public int getColumnCount() throws RemoteException {
		return localTableModel.getColumnCount();
	}

	@Override
	public int getRowCount() throws RemoteException {
		return localTableModel.getRowCount();
	}

	@Override
	public boolean isCellEditable(int row, int column) throws RemoteException {
		return localTableModel.isCellEditable(row, column);
	}

	@Override
	public Class getColumnClass(int column) throws RemoteException {
		// Converted the same way as cell values, so a column of nested table models is reported as
		// RemoteTableModel.
		return remotableClass(localTableModel.getColumnClass(column));
	}

	@Override
	public Object getValueAt(int row, int column) throws RemoteException {
		return remotableObject(localTableModel.getValueAt(row, column));
	}

	@Override
	public void setValueAt(Object value, int row, int column)
			throws RemoteException {
		// The value is stored unchanged; any change event the local model fires then reaches
		// clients through tableChanged.
		localTableModel.setValueAt(value, row, column);
	}

	@Override
	public String getColumnName(int column) throws RemoteException {
		return localTableModel.getColumnName(column);
	}

	@Override
	public void addTableModelListener(RemoteTableModelListener listener)
			throws RemoteException {
		synchronized (getEventLock()) {
			remoteListeners.add(listener);
		}
	}

	@Override
	public void removeTableModelListener(RemoteTableModelListener listener)
			throws RemoteException {
		synchronized (getEventLock()) {
			remoteListeners.remove(listener);
		}
	}

	@Override
	public void addTableModelCacheListener(RemoteTableModelCacheListener listener)
			throws RemoteException {
		// Adding a cache listener runs tableChanged(null), which sends a full snapshot with header
		// data to every cache listener, not only to the new one.
		synchronized (getEventLock()) {
			cacheListeners.add(listener);
			tableChanged(null);
		}
	}

	@Override
	public void removeTableModelCacheListener(RemoteTableModelCacheListener listener)
			throws RemoteException {
		synchronized (getEventLock()) {
			cacheListeners.remove(listener);
		}
	}

	@Override
	public String getRenderingHint(int columnIndex) throws RemoteException {
		// A model that is not a RenderableTableModel reports the name of ColumnType.Unknown for
		// every column.
		return (localTableModel instanceof RenderableTableModel ? ((RenderableTableModel)localTableModel).getRenderingHint(columnIndex).toString() : RenderableTableModel.ColumnType.Unknown.toString());
	}
	
	/* Always true */
	@Override
	public boolean poll() throws RemoteException {
		return true;
	}

	@Override
	public String remoteToString() throws RemoteException {
		return toString();
	}

	@Override
	public String toString() {
		return localTableModel.toString();
	}

	public String getRmiName() {
		return rmiName;
	}

	@Override
	public boolean addColumn(String name, String columnType, String expression) throws RemoteException {
		// valueOf runs before the type check, so a string that names no ColumnType constant throws
		// IllegalArgumentException even when the model cannot add columns.
		RenderableTableModel.ColumnType realColumnType = RenderableTableModel.ColumnType.valueOf(columnType);
		if (localTableModel instanceof RenderableTableModel) {
			return ((RenderableTableModel)localTableModel).addColumn(name, realColumnType, expression);
		} else {
			return false;
		}
	}

	@Override
	public boolean removeColumn(String name) throws RemoteException {
		// Returns false when the local model is not a RenderableTableModel.
		if (localTableModel instanceof RenderableTableModel) {
			return ((RenderableTableModel) localTableModel).removeColumn(name);
		} else {
			return false;
		}
	}
}

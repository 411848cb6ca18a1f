package com.telletro.prop.rmi.deprecated;

import com.telletro.prop.EventQueuingModelImpl;
import com.telletro.prop.model.table.RenderableTableModel;
import com.telletro.prop.rmi.RemoteInvocationHandlerImpl;
import com.telletro.prop.rmi.remote.RemoteTableModel;
import com.telletro.prop.rmi.remote.RemoteTableModelCacheListener;
import com.telletro.prop.rmi.remote.RemoteTableModelCacheUpdate;
import com.telletro.prop.rmi.remote.RemoteTableModelEvent;
import com.telletro.prop.rmi.remote.RemoteTableModelListener;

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

/**
 * Wraps a local TableModel for RMI clients and listens to it, so each change reaches remote cache
 * listeners as a RemoteTableModelCacheUpdate and remote listeners as an event.
 */
public class RemoteTableModelImpl extends UnicastRemoteObject implements RemoteTableModel, TableModelListener {

	// for firing events to clients
	Set<RemoteTableModelListener> remoteListeners = Collections.synchronizedSet(new HashSet<RemoteTableModelListener>());
	Set<RemoteTableModelCacheListener> cacheListeners = Collections.synchronizedSet(new HashSet<RemoteTableModelCacheListener>());
	Map<String, EventQueue> queue = Collections.synchronizedMap(new HashMap<String, EventQueue>()); // for queuing up events
	
	TableModel localTableModel; // Non-remote table model
	String rmiName; // for local rmiregistry, if model is bound
	/**
	 * Shared by all instances. Each constructor registers its local model here, so
	 * getRemoteTableModel hands out one wrapper per model instead of exporting a new one on every
	 * request.
	 */
	private static final Map<TableModel, RemoteTableModel> remoteTables = Collections.synchronizedMap(new HashMap<TableModel, RemoteTableModel>()); // allow us to share remote reference
	
    
	
	/*===================================================================
	 * Event Dispatch mechanism
	 *=================================================================== */
	private final Object eventLock = new Object(); // crude locking!
	/**
	 * Listener changes and event dispatch all hold this one lock, so a new cache listener never
	 * gets an event ahead of its initial full update.
	 */
	protected Object getEventLock() {
		return this.eventLock;
	}
	/**
	 * Delivers queued events by type: cache updates go to cacheListener, table events go to
	 * listener.
	 */
	private final class EventQueue extends EventQueuingModelImpl<Object> {
		private RemoteTableModelListener listener;
		private RemoteTableModelCacheListener cacheListener;
		EventQueue() {
			super(true,5,new ArrayList<Object>(),Object.class);
			setInterval(0);
		}
		
		@Override
		public void dispatchEvent(final Object evt) {
			if (evt instanceof RemoteTableModelCacheUpdate) {
				try { // send cache update if we have one, and we may clean up some zombie listeners
					cacheListener.tableCacheUpdate((RemoteTableModelCacheUpdate)evt);
				} catch (RemoteException ce) {
					ce.printStackTrace();
					cacheListeners.remove((RemoteTableModelCacheUpdate)evt);
				}
			}
			else if (evt instanceof RemoteTableModelEvent) {
					try { listener.tableChanged((RemoteTableModelEvent)evt); // may throw exception
					} catch (RemoteException ce) { // remove event listener from list
						System.err.println("Dropping client because of...");
						ce.printStackTrace();
						remoteListeners.remove(this.listener);
					}
			}
		}
	}
	
	
	
	/*==========================================================
	 * Model : Reference
	 *========================================================== */
	private final synchronized RemoteTableModel getRemoteTableModel(TableModel localModel) throws RemoteException, MalformedURLException {
		// Reuses the wrapper a constructor already registered for this model. A new wrapper
		// registers itself in remoteTables, so later calls find it.
		if (remoteTables.containsKey(localModel)) return remoteTables.get(localModel);
		RemoteTableModel remoteModel = new RemoteTableModelImpl(localModel,this.rmiName);
		return remoteModel;
	}
	/*==========================================================
	 * Model : Classes
	 *========================================================== */
	private static final Class remotableClass(Class cls) {
		if  (Remote.class.isAssignableFrom(cls)) return cls;
		if (Serializable.class.isAssignableFrom(cls)) return cls;
		if (TableModel.class.isAssignableFrom(cls)) return RemoteTableModel.class;
		// else should be okay as is....
		return cls;
	}
	/*==========================================================
	 * Model : Objects
	 *========================================================== */
	private final Object remotableObject(Object obj) { // returns the object directly if serializable or remote, otherwise a remote form of it
		if (null == obj) return null; // special case for null
		// Order matters: a serializable TableModel is copied to the client rather than wrapped as
		// a remote reference.
		Class cls = obj.getClass();
		if (Serializable.class.isAssignableFrom(cls)) return obj; // serializable pass straight through
		if (Remote.class.isAssignableFrom(cls)) return obj; //various remote objects may just get passed through
		// could be a table model, that needs to be converted to a remote reference first....
		else if (TableModel.class.isAssignableFrom(cls)) try {
			return getRemoteTableModel((TableModel)obj);
		} catch (RemoteException e) { e.printStackTrace();
		} catch (MalformedURLException e) { e.printStackTrace();
		}
		// else create a remote marshaled object if can't change otherwise
		else try { return RemoteInvocationHandlerImpl.marshal(obj, cls);	
		} catch (IllegalArgumentException e) { e.printStackTrace();	
		} catch (InstantiationException e) { e.printStackTrace();	
		} catch (IllegalAccessException e) { e.printStackTrace();	
		} catch (InvocationTargetException e) { e.printStackTrace();
		}
		// Reached only when a conversion threw. The exception is printed and the client gets null
		// for this value.
		return null;
	}

	

	
	/**
	 * 'Remote-izes' the entire table, or updates a specified event
	 */
	private RemoteTableModelCacheUpdate buildUpdate(TableModelEvent tme) { // TODO we could be adding more remote marshalling here
		// some parameters only get changed if confirmed tme
		Class[] changedClasses = (Class[])null;
		String[] changedNames = (String[])null;
		String[] changedRenderingHints = (String[]) null;
		// A null event (a new cache listener) or a header change resends column classes, names and
		// hints. Otherwise all three are sent as null.
		if (tme == null || tme.getFirstRow() == TableModelEvent.HEADER_ROW) { // do all headers and reference rows and hints
			int ccount = this.localTableModel.getColumnCount();
			changedClasses = new Class[ccount];
			changedNames = new String[ccount];
			if ( this.localTableModel instanceof RenderableTableModel) {
				 changedRenderingHints = new String[ccount];
				 // Hints exist only for a RenderableTableModel. For other models the array stays
				 // null.
				 for (int i=0;i<ccount;i++) changedRenderingHints[i] = ((RenderableTableModel)this.localTableModel).getRenderingHint(i).toString();
				 }
			for (int i=0;i<ccount;i++) {
				changedClasses[i] = remotableClass(this.localTableModel.getColumnClass(i));
				changedNames[i] = this.localTableModel.getColumnName(i);
			}
		}
		// some parameters only get changed if reload all data
		int countRows = -1, countColumns = -1, rowStart = -1, rowEnd = -1;
		boolean[][] changedEditable = (boolean[][])null;
		Object[][] changedRows = (Object[][])null;
		// Full reload for a null event, a header change, any insert or delete, or an all-rows
		// event. Example: 3 rows give rowStart 0, rowEnd 2 and 3-row arrays. An empty table gives
		// rowEnd -1 and 0-row arrays. Other paths leave countRows and countColumns at -1.
		if (tme == null || tme.getFirstRow() == TableModelEvent.HEADER_ROW || tme.getType() == TableModelEvent.DELETE || tme.getType() == TableModelEvent.INSERT || tme.getLastRow() == Integer.MAX_VALUE) {
			rowStart = 0;
			rowEnd = (countRows = this.localTableModel.getRowCount())-1;
			countColumns = this.localTableModel.getColumnCount();
			changedEditable	= new boolean[rowEnd-rowStart+1][countColumns];
			changedRows = new Object[rowEnd-rowStart+1][countColumns];
			for (int i=0;i<rowEnd-rowStart+1;i++) for (int j=0;j<countColumns;j++) {
				changedRows[i][j] = remotableObject(this.localTableModel.getValueAt(i,j));
				changedEditable[i][j] = this.localTableModel.isCellEditable(i,j);
			}
		} else if (tme.getType() == TableModelEvent.UPDATE) {
			// Only the updated range is sent. For example, rows 4..6 give a 3-row array whose
			// index 0 holds row 4.
			rowStart = tme.getFirstRow();
			rowEnd = tme.getLastRow();
			// an event for all rows carries Integer.MAX_VALUE as its last row
			if (rowEnd == Integer.MAX_VALUE) rowEnd = this.localTableModel.getRowCount()-1;
			changedEditable = new boolean[rowEnd-rowStart+1][this.localTableModel.getColumnCount()];
			changedRows = new Object[rowEnd-rowStart+1][this.localTableModel.getColumnCount()];
			for (int i=0;i<rowEnd-rowStart+1;i++) for (int j=0;j<this.localTableModel.getColumnCount();j++) {
				changedEditable[i][j] = this.localTableModel.isCellEditable(rowStart+i,j);
				changedRows[i][j] = remotableObject(this.localTableModel.getValueAt(rowStart+i,j));
			}
		}
		
		RemoteTableModelCacheUpdate rtmcu = new RemoteTableModelCacheUpdate(changedRows, rowStart, rowEnd, changedClasses, changedNames, changedEditable, countRows, countColumns, changedRenderingHints);
		
		return rtmcu;
	}
	/**
	 * Sends cache update messages to all registered cache listeners
	 */
	private void sendCacheUpdates(TableModelEvent tme) {
		synchronized(this.getEventLock()) {
			RemoteTableModelCacheUpdate rtmcu = null;
			// The update is built only when someone will receive it. With no cache listeners rtmcu
			// stays null and the loop below does nothing.
			if (!this.cacheListeners.isEmpty()) {
				rtmcu = buildUpdate(tme);
			}
			synchronized(cacheListeners) {
				// Iterating a snapshot lets a failed listener be removed inside the loop. Holding
				// the set's own monitor keeps adds and removes out meanwhile.
				RemoteTableModelCacheListener[] listeners = cacheListeners.toArray(new RemoteTableModelCacheListener[0]);
				for (int i=0;i<listeners.length;i++) {
					try {
						listeners[i].tableCacheUpdate(rtmcu);  // may throw exception
					} catch (RemoteException ce) { // remove listener from list
						ce.printStackTrace();
						cacheListeners.remove(listeners[i]);
					}
				}
			}

		}
	}
	
	/*==========================================================
	 * Listener
	 *========================================================== */
	
	/**
	 * Fired by the underlying table
	 */
	public void tableChanged(final TableModelEvent tme) {
		// Cache listeners are updated before plain listeners, so a client's cache already holds
		// the new data when its event arrives.
		synchronized(this.getEventLock()) {
			sendCacheUpdates(tme);
			// A null event only refreshes cache listeners, because there is no Swing event to
			// forward.
			if (tme != null) {
				// The snapshot copy lets a failing listener be removed during the loop.
				RemoteTableModelListener[] listeners = this.remoteListeners.toArray(new RemoteTableModelListener[0]);
				for (int i = 0; i < listeners.length; i++) {
					RemoteTableModelListener listener = listeners[i];
					try {
						listener.tableChanged(new RemoteTableModelEventImpl(this,tme));
					} catch (RemoteException ce) { // remove event listener from list
						System.err.println("Dropping client because of...");
						ce.printStackTrace();
						remoteListeners.remove(listener);
					}
				}
			}
		}
	}
	

	
	
	/*==========================================================
	 * CTOR
	 *========================================================== */
	/**
	 * Creates a RemoteTableModelImpl wrapper around a local table model.  Does not bind to rmi registry.
	 */
	public RemoteTableModelImpl(TableModel local) throws RemoteException, MalformedURLException {
		this(local,(String)null);
	}
	
	/**
	 * Creates a Remote Table Model around an existing TableModel locally, and a provided rmiName
	 * @param prefixRmiName if null, ignores and does not bind
	 */
	public RemoteTableModelImpl(TableModel local, String prefixRmiName) throws RemoteException, MalformedURLException {
		localTableModel = local;

		if (prefixRmiName != null) { // if null, we don't bind
			// The name is the prefix, a slash and the model's toString, e.g. prefix "tables" and
			// model "Orders" give "tables/Orders". rebind replaces any existing binding under that
			// name.
			this.rmiName = (prefixRmiName==null?"":prefixRmiName+"/")+local.toString();
			Naming.rebind(this.rmiName, this);
			System.err.println("Bound "+this.rmiName);
			}
		// Registering as a listener makes every local change flow to remote clients. The entry in
		// remoteTables makes this wrapper the shared one for the model.
		local.addTableModelListener(this);
		remoteTables.put(local, this);
	}

	/*==========================================================
	 * Others
	 *========================================================== */
	public int getColumnCount() throws RemoteException {
		return localTableModel.getColumnCount();
	}
	public int getRowCount() throws RemoteException {
		return localTableModel.getRowCount();
	}
	public boolean isCellEditable(int row, int column) throws RemoteException {
		return localTableModel.isCellEditable(row,column);
	}
	public Class getColumnClass(int column) throws RemoteException {
		// Uses the same class mapping as buildUpdate, so direct calls and cache updates agree.
		return remotableClass(localTableModel.getColumnClass(column));
	}
	
	public Object getValueAt(int row, int column) throws RemoteException {
		// Values that are neither Serializable nor Remote come back in a remote form, or as null
		// if conversion failed.
		return remotableObject( localTableModel.getValueAt(row, column));
	}
	
	public void setValueAt(Object value, int row, int column) throws RemoteException {
		localTableModel.setValueAt(value, row, column);
	}
	
	public String getColumnName(int column) throws RemoteException {
		return localTableModel.getColumnName(column);
	}
	
	public void addTableModelListener(RemoteTableModelListener listener) throws RemoteException {
		synchronized(this.getEventLock()) {
			this.remoteListeners.add(listener);
		}
	}
	
	public void removeTableModelListener(RemoteTableModelListener listener) throws RemoteException {
		synchronized(this.getEventLock()) {
			this.remoteListeners.remove(listener);
		}
	}
	
	public void addTableModelCacheListener(RemoteTableModelCacheListener listener) throws RemoteException {
		// a full cache update is sent by tableChanged(null); synchronized so no other event arrives first
		synchronized(this.getEventLock()) {
			cacheListeners.add(listener);
			tableChanged(null);
		}
	}    

	public void removeTableModelCacheListener(RemoteTableModelCacheListener listener) throws RemoteException {
		synchronized(this.getEventLock()) {
			this.cacheListeners.remove(listener);
		}
	}
	
	/**
	 * @return	one of the qualified enumerated values of <code>RenderableTableModel.ColumnType</code>
	 */
	public String getRenderingHint( int columnIndex ) throws RemoteException {
		// A non-renderable model reports ColumnType.Unknown for every column.
		return this.localTableModel instanceof RenderableTableModel ?
				((RenderableTableModel) this.localTableModel).getRenderingHint(columnIndex).toString() :
					RenderableTableModel.ColumnType.Unknown.toString();
	}
	/**
	 * Always returns true, so a completed call only shows that the remote object answered.
	 */
	public boolean poll() throws RemoteException {
		return true;
	}
	public String remoteToString() throws RemoteException {
		return toString();
	}    
	public String toString() {
		return this.localTableModel.toString();
	}
	
	
	public String getRmiName() {
		return this.rmiName;
	}

	public boolean addColumn(final String name, final String columnType, final String expression) throws RemoteException {
		// valueOf throws IllegalArgumentException for an unknown type name, even when the model is
		// not renderable and the call would otherwise return false.
		final RenderableTableModel.ColumnType realColumnType = RenderableTableModel.ColumnType.valueOf(columnType);
		if ( this.localTableModel instanceof RenderableTableModel )
			return ((RenderableTableModel) this.localTableModel).addColumn(name, realColumnType, expression);
		return false;
	}

	public boolean removeColumn(final String name) throws RemoteException {
		if ( this.localTableModel instanceof RenderableTableModel )
			return ((RenderableTableModel) this.localTableModel).removeColumn(name);
		return false;
	}




}

/*
 * A Swing TableModel backed by a RemoteTableModel reached over RMI, either by a given reference or
 * by looking up an RMI name. In non-cache mode each read is forwarded to the remote model; in
 * cache mode reads come from local arrays that the server fills through the exported cache
 * listener calling tableCacheUpdate. Connection state (Disconnected, Reconnecting, Connected,
 * FailedReconnect) is guarded by the instance monitor: remote failures move it to Disconnected,
 * and a daemon thread running run() then calls connect() again. Cell values that are remote tables
 * are swapped for local models, shared by name in a static map.
 */
package com.telletro.prop.rmi.deprecated;

import com.telletro.prop.model.table.AbstractTableModel;
import com.telletro.prop.model.table.RenderableTableModel;
import com.telletro.prop.rmi.remote.RemoteTableModel;
import com.telletro.prop.rmi.remote.RemoteTableModelCacheListener;
import com.telletro.prop.rmi.remote.RemoteTableModelCacheUpdate;
import com.telletro.prop.rmi.remote.RemoteTableModelListener;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Implements Runnable so the instance itself is the reconnect thread's body, and
 * TableModelListener so tableChanged can re-fire received events to this model's own listeners.
 */
public class LocalTableModelImpl extends AbstractTableModel implements RenderableTableModel, TableModelCacheListener,
		TableModelListener,
		Runnable {
	/**
	 * Null when built from a name until connect() finds a binding; a successful lookup replaces
	 * it.
	 */
	private RemoteTableModel remoteTableModel;

	/**
	 * Chooses between answering from the local arrays and calling the remote model per request,
	 * and whether the cache listener is registered at all.
	 */
	private final boolean isCache;

	/**
	 * Starts as one empty row; ensureSize grows it, so it may hold more rows than rowCount.
	 */
	private Object[][] cache = new Object[1][0];

	private boolean editable[][] = new boolean[1][0];

	/**
	 * Both counts are read only in cache mode and come from the last update that carried a row or
	 * column count.
	 */
	private int columnCount = 0;

	private int rowCount = 0;

	private Class classes[] = new Class[0];

	private String names[] = new String[0];

	private ColumnType renderingHints[] = new ColumnType[0];

	@SuppressWarnings("unused")
	private boolean noMoreCacheClients;

	/**
	 * Holds the first successful remote answer, so the remote call is made once.
	 */
	private String toString = null;

	private final Thread pollThread;

	private final Thread reconnectThread;

	/**
	 * Set when any column class maps to TableModel in localableClass; tableCacheUpdate then
	 * localizes every cached cell.
	 */
	private boolean hasRemoteReferences;
	/**
	 * A value of zero or less means no poller; close() sets it to -1 so the Poller loop exits.
	 */
	private long pollInterval;

	/**
	 * Shared by all instances and keyed by RMI name, so nested tables with the same name reuse one
	 * local model; every constructor registers itself here, under a null key when it has no name.
	 */
	private static final Map<String, TableModel> localTables = Collections.synchronizedMap(new HashMap<String, TableModel>());
	/**
	 * Exported as a remote object while the instance is built, so the server can call back into
	 * tableCacheUpdate.
	 */
	private final RemoteTableModelCacheListener myCacheListener = new RemoteTableModelCacheListenerImpl(this);
	private final RemoteTableModelListener myListener = new RemoteTableModelListenerImpl(this, this);

	/**
	 * Marks Reconnecting under the lock, then performs the blocking Naming lookup outside it so
	 * other threads are not held on the monitor. Built from a reference, the state is already
	 * Connected, the lookup is skipped, and only listener and cache registration run; built from a
	 * name, the state goes Disconnected to Reconnecting to Connected on success.
	 */
	private void connect() {
		RemoteTableModel _remoteTableModel = null;
		boolean connected = false;
		synchronized (this) {
			switch (state) {
			case Connected:
				connected = true;
				break;
			default:
				connected = false;
				state = State.Reconnecting;
				break;
			}
			notifyAll();
		}
		if (!connected) {
			// With no name there is nothing to look up: the state becomes FailedReconnect and the
			// RuntimeException leaves connect(), and so the constructor.
			if (rmiName == null) {
				disconnect(new RemoteException("No RMI address available to connect."), true);
				throw new RuntimeException("Do not have RMI information to connect.");
			}
			try {
				_remoteTableModel = (RemoteTableModel) Naming.lookup(rmiName);
				if (_remoteTableModel != null) {
					connected = true;
					remoteTableModel = _remoteTableModel;
				} else {
					disconnect(new RemoteException("Found nothing bound to " + rmiName));
				}
			} catch (MalformedURLException e) {
				disconnect(new RemoteException("Bad URL address", e), true);
			} catch (RemoteException e) {
				disconnect(e, true);
			} catch (NotBoundException e) {
				disconnect(new RemoteException("RMI name not bound", e), true);
			}
		}

		// Reconnecting here means the lookup succeeded; FailedReconnect drops back to Disconnected
		// so the waiting reconnect thread, woken by notifyAll, tries again.
		synchronized (this) {
			if (state == State.Reconnecting) {
				state = State.Connected;
			}
			if (state == State.FailedReconnect) {
				state = State.Disconnected;
			}
			notifyAll();
		}

		// Registers remotely only when local listeners exist, matching the first-listener rule in
		// addTableModelListener.
		if (connected) {
			if (getListenerCount() > 0) {
				try {
					remoteTableModel.addTableModelListener(myListener);
				} catch (RemoteException re) {
					disconnect(re, true);
				}
			}
			initCache();
		}
	}

	/**
	 * Only in cache mode; the listener registered here forwards server updates into
	 * tableCacheUpdate.
	 */
	private void initCache() {
		if (isCache) {
			try {
				long start = System.currentTimeMillis();
				remoteTableModel.addTableModelCacheListener(myCacheListener);
				start = System.currentTimeMillis() - start;
			} catch (RemoteException re) {
				disconnect(re, true);
			}
		}
	}

	private void disconnect(RemoteException re) {
		disconnect(re, false);
	}

	/**
	 * Connected becomes Disconnected on any failure; Reconnecting becomes FailedReconnect only
	 * when called from the connect path. Other states are left alone, and notifyAll wakes the
	 * thread waiting in run().
	 */
	private void disconnect(
			RemoteException re,
			boolean fromConnect) {
		synchronized (this) {
			if (state == State.Connected) {
				state = State.Disconnected;
				System.err.println("Got disconnected by a " + re.getClass().getSimpleName());
			}

			if (fromConnect && state == State.Reconnecting) {
				state = State.FailedReconnect;
				System.err.println("Failed to reconnect by a " + re.getClass().getSimpleName());
			}
			notifyAll();
		}
	}

	@Override
	public void removeTableModelListener(
			TableModelListener listener) {
		super.removeTableModelListener(listener);

		// When the last local listener leaves, the remote listeners are dropped too, so a cache
		// stops receiving updates.
		if (getListenerCount() == 0) {
			try {
				if (remoteTableModel != null) {
					remoteTableModel.removeTableModelListener(myListener);

					if (isCache) {
						remoteTableModel.removeTableModelCacheListener(myCacheListener);
					}
				}
			} catch (RemoteException re) {
				disconnect(re, true);
			}
		}
	}

	@Override
	public void addTableModelListener(
			TableModelListener listener) {
		// The count is read before adding, so only the change from zero to one listener registers
		// remotely.
		int listenerCount = super.getListenerCount();
		super.addTableModelListener(listener);

		if (listenerCount == 0) {
			try {
				if (remoteTableModel != null) {
					remoteTableModel.addTableModelListener(myListener);
					initCache();
				}
			} catch (RemoteException re) {
				disconnect(re, true);
			}
		}
	}

	/**
	 * The key is this model's name, "/", then the remote table's own name; for example "tables"
	 * and "sub" give "tables/sub". A new model is built in cache mode with the same poll interval
	 * and registers itself under that key, so the next call returns it. Any failure is printed and
	 * yields null.
	 */
	private final synchronized TableModel getLocalTableModel(
			RemoteTableModel remoteModel) throws RemoteException {
		String rmiName = this.rmiName + "/" + remoteModel.remoteToString();
		if (localTables.containsKey(rmiName)) {
			return localTables.get(rmiName);
		} else
			try {
				System.err.println("looking for bound " + rmiName);
				return new LocalTableModelImpl(rmiName, true, pollInterval);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			} catch (NotBoundException e) {
				e.printStackTrace();
				return null;
			}
	}

	/**
	 * Remote table classes are reported as TableModel, since callers get local models in their
	 * place.
	 */
	private static final Class localableClass(
			Class cls) {
		if (RemoteTableModel.class.isAssignableFrom(cls)) {
			return TableModel.class;
		}
		return cls;
	}

	/**
	 * Remote table values become local models through getLocalTableModel; a failure there yields
	 * null, and all other values pass through unchanged.
	 */
	private final Object localableObject(
			Object obj) {
		if (obj == null) {
			return null;
		}

		Class cls = obj.getClass();
		if (RemoteTableModel.class.isAssignableFrom(cls)) {
			try {
				return getLocalTableModel((RemoteTableModel) obj);
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return obj;
		}
	}

	public LocalTableModelImpl(
			String rmiName,
			boolean cache,
			long pollTime) throws MalformedURLException, RemoteException, NotBoundException {
		this(null, rmiName, cache, pollTime);
	}

	public LocalTableModelImpl(
			String rmiName,
			boolean cache) throws MalformedURLException, RemoteException, NotBoundException {
		this(null, rmiName, cache, -1);
	}

	/**
	 * Defaults to cache mode; with no name, no reconnect or poll thread is started.
	 */
	public LocalTableModelImpl(
			RemoteTableModel remoteTableModel) throws MalformedURLException, RemoteException, NotBoundException {
		this(remoteTableModel, true);
	}

	public LocalTableModelImpl(
			RemoteTableModel remoteTableModel,
			boolean cache) throws MalformedURLException, RemoteException, NotBoundException {
		this(remoteTableModel, null, cache, -1);
	}

	/**
	 * Daemon at lowered priority, so it neither keeps the JVM alive nor competes with the UI; its
	 * body is run().
	 */
	private Thread setupReconnect() {
		// setup reconnect thread
		Thread t = new Thread(this);
		t.setPriority(Thread.NORM_PRIORITY - 1);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Returns null when pollTime is zero or less, and close() then has no poller to stop.
	 */
	private Thread setupPolling(
			long pollTime) {
		if (pollTime > 0) {
			Thread t = new Thread(new Poller());
			t.setDaemon(true);
			t.setPriority(Thread.NORM_PRIORITY - 1);
			t.start();
			return t;
		} else {
			return null;
		}
	}

	private enum State {
		/** We are disconnected. */
		Disconnected,
		/** Trying to reconnect */
		Reconnecting,
		/** We are connected. */
		Connected,
		/** The reconnect attempt has failed. */
		FailedReconnect;
	}

	/**
	 * Overwritten by the constructor before connect() reads it.
	 */
	private State state = State.Connected;

	private String rmiName = null;

	/**
	 * Fields are set before connect() because it reads rmiName, isCache and state; the threads
	 * start afterwards and only when a name exists, since reconnecting needs a lookup.
	 */
	public LocalTableModelImpl(
			RemoteTableModel remoteTableModel,
			String rmiName,
			boolean cache,
			long pollTime) throws MalformedURLException, RemoteException, NotBoundException {
		this.remoteTableModel = remoteTableModel;
		isCache = cache;
		this.rmiName = rmiName;
		this.pollInterval = pollTime;

		localTables.put(rmiName, this);
		if (remoteTableModel != null) {
			state = State.Connected;
		} else {
			state = State.Disconnected;
		}

		connect();

		if (rmiName != null) {
			reconnectThread = setupReconnect();
		} else {
			reconnectThread = null;
		}

		if (rmiName != null) {
			pollThread = setupPolling(pollTime);
		} else {
			pollThread = null;
		}
	}

	/**
	 * In cache mode this is the last pushed count; otherwise a remote failure disconnects and
	 * reports zero columns.
	 */
	public int getColumnCount() {
		if (isCache) {
			return columnCount;
		} else {
			if (remoteTableModel == null) {
				return 0;
			}
			try {
				return remoteTableModel.getColumnCount();
			} catch (RemoteException re) {
				disconnect(re);
				return 0;
			}
		}
	}

	public int getRowCount() {
		if (isCache) {
			return rowCount;
		} else {
			if (remoteTableModel == null) {
				return 0;
			}
			try {
				return remoteTableModel.getRowCount();
			} catch (RemoteException re) {
				disconnect(re);
				return 0;
			}
		}
	}

	public boolean isCellEditable(
			int row,
			int column) {
		if (isCache) {
			// Indices beyond the cached arrays read as not editable.
			return editable.length > row ? editable[row].length > column ? editable[row][column] : false : false;
		} else {
			try {
				return remoteTableModel.isCellEditable(row, column);
			} catch (RemoteException re) {
				disconnect(re);
			}
			return false;
		}
	}

	public Class getColumnClass(
			int columnIndex) {
		if (isCache) {
			return classes.length > columnIndex ? localableClass(classes[columnIndex]) : null;
		} else {
			try {
				return localableClass(remoteTableModel.getColumnClass(columnIndex));
			} catch (RemoteException e) {
				disconnect(e);
				return null;
			}
		}
	}

	public Object getValueAt(
			int rowIndex,
			int columnIndex) {
		if (isCache) {
			// Cells outside the cached arrays read as null; cached remote tables are localized on
			// the way out.
			return cache.length > rowIndex ? cache[rowIndex].length > columnIndex ? localableObject(cache[rowIndex][columnIndex]) : null : null;
		} else {
			if (remoteTableModel == null) {
				return null;
			}
			try {
				return localableObject(remoteTableModel.getValueAt(rowIndex, columnIndex));
			} catch (RemoteException e) {
				disconnect(e);
				return null;
			}
		}
	}

	/**
	 * Writes go straight to the remote model even in cache mode; the local cache changes only when
	 * the resulting update arrives.
	 */
	public void setValueAt(
			Object value,
			int rowIndex,
			int columnIndex) {
		try {
			remoteTableModel.setValueAt(value, rowIndex, columnIndex);
		} catch (RemoteException e) {
			disconnect(e);
		}
	}

	public String getColumnName(
			int columnIndex) {
		if (isCache) {
			// Out-of-range names read as an empty string in cache mode, but a remote failure gives
			// null.
			return names.length > columnIndex ? names[columnIndex] : "";
		} else {
			try {
				return remoteTableModel.getColumnName(columnIndex);
			} catch (RemoteException e) {
				disconnect(e);
				return null;
			}
		}
	}

	/**
	 * Grows when rows exceed the current capacity or columns exceed the first row's width,
	 * reserving (1 + rows) * 2 rows. For example, asking for 10 rows on the initial one-row cache
	 * gives 22 rows of the requested width. Old contents are copied and truncated to the new
	 * width, and true reports that a resize happened.
	 */
	private boolean ensureSize(
			int rows,
			int columns) {
		if (rows > cache.length || cache.length > 0 && columns > cache[0].length) {
			// we need to resize.
			Object newCache[][] = new Object[(1 + rows) * 2][columns];
			boolean newEditable[][] = new boolean[(1 + rows) * 2][columns];
			for (int i = 0; i < newCache.length && i < cache.length; ++i) {
				System.arraycopy(cache[i], 0, newCache[i], 0, Math.min(cache[i].length, newCache[i].length));
				System.arraycopy(editable[i], 0, newEditable[i], 0, Math.min(editable[i].length, newEditable[i].length));
			}

			cache = newCache;
			editable = newEditable;
			return true;
		}
		return false;
	}

	/**
	 * Each part of the update is applied only when present: arrays when non-null, counts and row
	 * range when non-negative.
	 */
	public void tableCacheUpdate(
			RemoteTableModelCacheUpdate rtmcu) {
		if (isCache) {
			if (rtmcu.getChangedClasses() != null) {
				classes = rtmcu.getChangedClasses();

				hasRemoteReferences = false;

				for (Class cls : classes) {
					if (!cls.equals(localableClass(cls))) {
						hasRemoteReferences = true;
					}
				}
			}

			if (rtmcu.getChangedNames() != null) {
				names = rtmcu.getChangedNames();
			}

			if (rtmcu.getRenderingHints() != null) {
				renderingHints = new ColumnType[rtmcu.getRenderingHints().length];
				for (int i = 0; i < rtmcu.getRenderingHints().length; ++i) {
					renderingHints[i] = ColumnType.valueOf(rtmcu.getRenderingHints()[i]);
				}
			}

			// When either count is non-negative, both are taken, along with a resize to fit them.
			if (rtmcu.getCountRows() >= 0 || rtmcu.getCountColumns() >= 0) {
				columnCount = rtmcu.getCountColumns();
				rowCount = rtmcu.getCountRows();

				ensureSize(rtmcu.getCountRows(), rtmcu.getCountColumns());
			}

			// The range is inclusive: start 3 and end 5 copy three changed rows into rows 3 to 5,
			// each truncated to the cached width.
			if (rtmcu.getRowStart() >= 0 && rtmcu.getRowEnd() >= 0) {
				if (ensureSize(rtmcu.getRowEnd() + 1, getColumnCount())) {
					// this shouldn't happen....
					System.err.println("Forced to resize cache to " + (rtmcu.getRowEnd() + 1) + "x" + getColumnCount() + " to accomodate an update.");
				}

				for (int i = 0; i < rtmcu.getRowEnd() - rtmcu.getRowStart() + 1; ++i) {
					System.arraycopy(rtmcu.getChangedRows()[i], 0, cache[rtmcu.getRowStart() + i], 0, Math.min(rtmcu.getChangedRows()[i].length,
							cache[rtmcu.getRowStart() + i].length));
					System.arraycopy(rtmcu.getChangedEditable()[i], 0, editable[rtmcu.getRowStart() + i], 0, Math.min(rtmcu.getChangedEditable()[i].length,
							editable[rtmcu.getRowStart() + i].length));
				}

				// Scans only the first rowCount rows, replacing remote table references with local
				// models at update time instead of on each read.
				if (hasRemoteReferences) {
					// at least one of the columns has a remote table reference in it.
					// we need to "localize" it to the appropriate TableModel.

					System.out.println(rmiName + " early binding cached remote references.");
					for (int i = 0; i < rowCount; ++i) {
						for (int j = 0; j < cache[i].length; ++j) {
							cache[i][j] = localableObject(cache[i][j]);
						}
					}
				}
			}

		} else {
			// Updates are expected only in cache mode.
			throw new IllegalStateException("Received cache update I didn't want.");
		}
	}

	public ColumnType getRenderingHint(
			int columnIndex) {
		if (isCache) {
			// Out-of-range columns give Unknown in cache mode; a remote failure gives null.
			return renderingHints.length > columnIndex ? renderingHints[columnIndex] : ColumnType.Unknown;
		} else {
			try {
				return ColumnType.valueOf(remoteTableModel.getRenderingHint(columnIndex));
			} catch (RemoteException e) {
				disconnect(e);
				return null;
			}
		}
	}

	/**
	 * A missing remote model shows up as a NullPointerException and is handled like a remote
	 * failure.
	 */
	public boolean poll() {
		try {
			return remoteTableModel.poll();
		} catch (RemoteException e) {
			disconnect(e);
			return false;
		} catch (NullPointerException npe) {
			disconnect(new RemoteException("No RemoteTable", npe));
			return false;
		}
	}

	/**
	 * Sleeps 10 seconds between attempts, then waits until the state is Disconnected. close() sets
	 * rmiName to null and interrupts, which ends both waits; interrupts are otherwise ignored and
	 * the loop rechecks the name.
	 */
	public void run() {
		while (rmiName != null) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ie) {
			}

			synchronized (this) {
				while (rmiName != null && state != State.Disconnected) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}

			if (rmiName != null) {
				connect();
			}
		}
	}

	public String toString() {
		if (toString == null && remoteTableModel != null) {
			try {
				toString = remoteTableModel.remoteToString();
			} catch (RemoteException re) {
				disconnect(re);
			}
		}
		return toString;
	}

	public boolean addColumn(
			String name,
			ColumnType columnType,
			String expression) {
		try {
			return remoteTableModel.addColumn(name, columnType.toString(), expression);
		} catch (RemoteException e) {
			disconnect(e);
			return false;
		}
	}

	public boolean removeColumn(
			String name) {
		try {
			return remoteTableModel.removeColumn(name);
		} catch (RemoteException e) {
			disconnect(e);
			return false;
		}
	}

	public static void main(
			String[] args) {
	}

	/**
	 * Calls poll() every pollInterval milliseconds until close() sets the interval to -1.
	 */
	private class Poller implements Runnable {
		public void run() {
			while (pollInterval > 0) {
				try {
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
				}
				if (pollInterval > 0) {
					poll();
				}
			}
		}
	}

	/**
	 * Removes the cache listener first, then stops each thread by clearing its loop condition
	 * before interrupting and joining; join throws InterruptedException if the caller is
	 * interrupted while waiting.
	 */
	public void close() throws InterruptedException {
		try {
			if (remoteTableModel != null) {
				remoteTableModel.removeTableModelCacheListener(myCacheListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (pollThread != null) {
			pollInterval = -1;
			pollThread.interrupt();
			pollThread.join();
		}

		if (reconnectThread != null) {
			rmiName = null;
			reconnectThread.interrupt();
			reconnectThread.join();
		}
	}

	/**
	 * Re-fires each received event unchanged to the listeners registered on this model.
	 */
	@Override
	public void tableChanged(
			TableModelEvent e) {
		fireTableChanged(e);
	}
}

/*
 * Presents a table model whose data comes from a RemoteTableModel, either passed in or found by
 * RMI name through Naming.lookup. When caching, reads come from local arrays that the remote side
 * fills by calling tableCacheUpdate on the exported cache listener; otherwise each read is
 * forwarded remotely. Remote failures caught by the accessors go to disconnect(), which moves a
 * state machine guarded by this object's lock and calls notifyAll. A daemon thread in run() waits
 * for Disconnected and calls connect() to look the name up again and register the listeners again.
 * A second daemon thread calls poll() at a fixed interval, and close() clears the fields both
 * threads loop on, then interrupts and joins them.
 */
package com.altemex.util.rmi.deprecated;

import com.altemex.util.model.table.AbstractTableModel;
import com.altemex.util.model.table.RenderableTableModel;
import com.altemex.util.rmi.remote.RemoteTableModel;
import com.altemex.util.rmi.remote.RemoteTableModelCacheListener;
import com.altemex.util.rmi.remote.RemoteTableModelCacheUpdate;
import com.altemex.util.rmi.remote.RemoteTableModelListener;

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
 * A local table model backed by an instance of a remote table model.  The
 * remote table model must be shared via RMI.  The remote reference may be
 * shared either via a fixed URL or via the constructor.<p>
 * 
 * Local models are registered by RMI name so that nested remote table models
 * found in cells resolve to a shared local instance.
 */
public class LocalTableModelImpl extends AbstractTableModel implements
											RenderableTableModel,
											TableModelCacheListener,
											TableModelListener,
											Runnable {
	/**
	 * Replaced by each successful lookup in connect(); stays null when only a name was given and
	 * no lookup has succeeded yet.
	 */
	private RemoteTableModel remoteTableModel;
	/**
	 * Chooses whether reads are answered from the local arrays filled by tableCacheUpdate or sent
	 * to the remote model on every call.
	 */
	private final boolean isCache;
	/**
	 * Starts as one empty row so that cache[0] exists for the width check in ensureSize.
	 */
	private Object[][] cache = new Object[1][0];
	/**
	 * Has the same shape as cache; ensureSize always replaces both together.
	 */
	private boolean[][] editable = new boolean[1][0];
	/**
	 * The sizes reported while caching come from the latest update that carried counts; the arrays
	 * may hold more rows because ensureSize over-allocates.
	 */
	private int columnCount = 0;
	private int rowCount = 0;
	private Class[] classes = new Class[0];
	private String[] names = new String[0];
	private RenderableTableModel.ColumnType[] renderingHints = new RenderableTableModel.ColumnType[0];
	private boolean noMoreCacheClients;
	private String toString = null;
	/**
	 * Both are null when there is no RMI name; pollThread is also null when the poll interval is
	 * not positive.
	 */
	private final Thread pollThread, reconnectThread;
	/**
	 * True when a column class is a RemoteTableModel type, which makes each row update rewrite
	 * cached cells into local models.
	 */
	private boolean hasRemoteReferences;
	/**
	 * Milliseconds between polls; zero or less means no polling, and close() sets -1 to end the
	 * Poller loop.
	 */
	private long pollInterval;

	/**
	 * Keyed by RMI name; every constructor puts its instance here, under a null key when no name
	 * was given, and getLocalTableModel reads it to share one local model per nested path.
	 */
	private static final Map<String, TableModel> localTables = (Map<String, TableModel>) Collections.synchronizedMap(new HashMap<String, TableModel>());

	/**
	 * Built in a field initializer, so it already wraps this object when the constructor body
	 * calls connect() and initCache().
	 */
	private final RemoteTableModelCacheListener myCacheListener =
																new RemoteTableModelCacheListenerImpl(
																										this);
	/**
	 * Registered with the remote model only while this model has local listeners, and again after
	 * each successful reconnect.
	 */
	private final RemoteTableModelListener myListener =
														new RemoteTableModelListenerImpl(
																						this,
																						this);

	/**
	 * A failure turns Connected into Disconnected; connect() turns any other state into
	 * Reconnecting, which becomes Connected on success or FailedReconnect on failure, and
	 * connect() then turns FailedReconnect back into Disconnected.
	 */
	private enum State {
		Disconnected, Reconnecting, Connected, FailedReconnect
	}

	private State state = State.Connected;
	/**
	 * Null means no lookup is possible and no threads are started; close() sets it to null to end
	 * the reconnect loop.
	 */
	private String rmiName = null;

	private void connect() {
		boolean connected = false;
		RemoteTableModel remoteModel = null;

		// Any state other than Connected becomes Reconnecting so that a failure during the lookup
		// is recorded as FailedReconnect rather than Disconnected.
		synchronized (this) {
			switch (state) {
			case Connected:
				connected = true;
				break;
			default:
				state = State.Reconnecting;
			}
			notifyAll();
		}

		if (!connected) {
			// Without a name there is nothing to look up, so the constructor throws when given
			// neither a remote model nor a name.
			if (rmiName == null) {
				disconnect(new RemoteException(
												"No RMI address available to connect."),
							true);
				throw new RuntimeException(
											"Do not have RMI information to connect.");
			}
			try {
				remoteModel =
								(RemoteTableModel) Naming.lookup(rmiName);
				if (remoteModel != null) {
					connected = true;
					remoteTableModel = remoteModel;
				} else {
					disconnect(new RemoteException(
													"Found nothing bound to "
															+ rmiName));
				}
			} catch (MalformedURLException e) {
				disconnect(new RemoteException("Bad URL address", e), true);
			} catch (RemoteException e) {
				disconnect(e, true);
			} catch (NotBoundException e) {
				disconnect(new RemoteException("RMI name not bound", e),
							true);
			}
		}
		// Settles the transient states; Disconnected is what run() waits for, so a failed attempt
		// schedules the next retry.
		synchronized (this) {
			if (state == State.Reconnecting) {
				state = State.Connected;
			}
			if (state == State.FailedReconnect) {
				state = State.Disconnected;
			}
			notifyAll();
		}
		if (connected) {
			// The remote listener is only needed when something locally listens; the cache
			// listener is registered regardless through initCache.
			if (getListenerCount() > 0) {
				try {
					remoteTableModel.addTableModelListener(myListener);
				} catch (RemoteException re) {
					disconnect(re);
				}
			}
			initCache();
		}
	}

	private void initCache() {
		// A failure while registering counts as a failed connection attempt, because fromConnect
		// is true.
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
	 * Only Connected, or Reconnecting when fromConnect is true, changes state, so repeated
	 * failures print one message; notifyAll wakes the reconnect thread.
	 */
	private void disconnect(RemoteException re, boolean fromConnect) {
		synchronized (this) {
			if (state == State.Connected) {
				state = State.Disconnected;
				System.err.println("Got disconnected by a "
									+ re.getClass().getSimpleName());
			}
			if (fromConnect && state == State.Reconnecting) {
				state = State.FailedReconnect;
				System.err.println("Failed to reconnect by a "
									+ re.getClass().getSimpleName());
			}
			notifyAll();
		}
	}

	public void removeTableModelListener(TableModelListener listener) {
		super.removeTableModelListener(listener);
		// When the last local listener leaves, both remote registrations are dropped, so the
		// cached arrays keep their last contents.
		if (this.getListenerCount() == 0) {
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

	public void addTableModelListener(TableModelListener listener) {
		// The count is taken before adding, so only the first listener registers remotely and
		// starts the cache.
		final int listenerCount = super.getListenerCount();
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
	 * Returns the local table model registered for the specified remote table
	 * model.  If none is registered yet, a new caching
	 * {@link LocalTableModelImpl} is created for the RMI path below this
	 * table's name, named after the <code>remoteModel</code>.
	 * 
	 * @param remoteModel
	 * @return the registered or newly created local table model, or
	 *         <code>null</code> if it could not be created.
	 * @throws RemoteException
	 */
	private final synchronized TableModel getLocalTableModel(RemoteTableModel remoteModel) throws RemoteException {
		// The key joins this table's name and the cell model's remoteToString, so a table "tables"
		// with a cell model "row3" gives "tables/row3".
		final String rmiName = this.rmiName + "/" + remoteModel.remoteToString();

		if (localTables.containsKey(rmiName)) {
			return localTables.get(rmiName);
		}

		try {
			System.err.println("looking for bound " + rmiName);
			// The new instance puts itself into localTables in its constructor, so later lookups
			// of the same key hit the map; it inherits this table's poll interval.
			return new LocalTableModelImpl(rmiName, true, this.pollInterval);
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

	private static final Class localableClass(Class cls) {
		// Columns of remote table models are advertised as TableModel because getValueAt replaces
		// such values with local models.
		if (RemoteTableModel.class.isAssignableFrom(cls)) {
			return TableModel.class;
		}
		return cls;
	}
	
	private final Object localableObject(Object obj) {
		if (obj == null) {
			return null;
		}
		final Class cls = obj.getClass();
		// Remote table models become shared local models; on failure the cell reads as null.
		if (RemoteTableModel.class.isAssignableFrom(cls)) {
			try {
				return getLocalTableModel((RemoteTableModel)obj);
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		}
		return obj;
	}

	public LocalTableModelImpl(String rmiName, boolean cache, long pollInterval)
												throws MalformedURLException,
												RemoteException,
												NotBoundException {
		this(null, rmiName, cache, pollInterval);
	}

	public LocalTableModelImpl(String rmiName, boolean cache)
												throws MalformedURLException,
												RemoteException,
												NotBoundException {
		// An interval of -1 starts no polling thread.
		this(null, rmiName, cache, -1);
	}

	public LocalTableModelImpl(RemoteTableModel remoteTableModel)
												throws MalformedURLException,
												RemoteException,
												NotBoundException {
		this(remoteTableModel, true);
	}

	public LocalTableModelImpl(	RemoteTableModel remoteTableModel,
								boolean cache)
												throws MalformedURLException,
												RemoteException,
												NotBoundException {
		// Without a name no reconnect or polling thread is started.
		this(remoteTableModel, null, cache, -1L);
	}

	private Thread setupReconnect() {
		final Thread t = new Thread(this);
		t.setPriority(4);
		// Daemon so the thread does not keep the JVM running; it executes this object's run().
		t.setDaemon(true);
		t.start();
		return t;
	}
	
	private Thread setupPolling(long pollInterval) {
		if (pollInterval>0) {
			final Thread t = new Thread(new Poller());
			t.setDaemon(true);
			t.setPriority(4);
			t.start();
			return t;
		}
		return null;
	}
	
	public LocalTableModelImpl( RemoteTableModel remoteTableModel,
								String rmiName,
								boolean cache,
								long pollInterval) throws MalformedURLException,
												RemoteException,
												NotBoundException {
		// Ensure that we have all the information provided to us.
		if (remoteTableModel != null) {
			this.remoteTableModel = remoteTableModel;
		}
		this.isCache = cache;
		this.rmiName = rmiName;
		this.pollInterval = pollInterval;
		
		// Registered before connecting, under the given name even if it is null.
		localTables.put(rmiName, this);
		// A supplied model counts as connected so connect() skips the lookup; without one,
		// Disconnected forces a lookup by name.
		state =
				remoteTableModel == null? State.Disconnected
										: State.Connected;
		// Runs on the constructor thread before the threads start; a failed lookup leaves
		// Disconnected for the reconnect thread to retry.
		connect();
		if (rmiName != null) {
			// Spawn off a new thread that we can use to reconnect if need be.
			reconnectThread = setupReconnect();
		} else {
			reconnectThread = null;
		}
		if (rmiName != null) {
			// Spawn off a new thread that we can use to poll periodically.
			pollThread = setupPolling(pollInterval);
		} else {
			pollThread = null;
		}
	}

	public int getColumnCount() {
		if (isCache) {
			return columnCount;
		} else {
			try {
				// Uncached reads report zero columns when the remote call fails.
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
			try {
				return remoteTableModel.getRowCount();
			} catch (RemoteException re) {
				disconnect(re);
				return 0;
			}
		}
	}

	public boolean isCellEditable(int row, int column) {
		if (isCache) {
			// Indices past the cached arrays read as not editable, e.g. row 5 when only 4 rows are
			// allocated.
			return (editable.length > row ? editable[row].length > column ? editable[row][column] : false
					: false);
		} else {
			try {
				return remoteTableModel.isCellEditable(row, column);
			} catch (RemoteException re) {
				disconnect(re);
			}
			return false;
		}
	}

	public Class getColumnClass(int columnIndex) {
		if (isCache) {
			return (classes.length > columnIndex ? localableClass(classes[columnIndex])
					: null);
		} else {
			try {
				return localableClass(remoteTableModel.getColumnClass(columnIndex));
			} catch (RemoteException e) {
				disconnect(e);
				return null;
			}
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (isCache) {
			// Cells already rewritten by tableCacheUpdate hold local models, which localableObject
			// returns unchanged.
			return (cache.length > rowIndex ? cache[rowIndex].length > columnIndex ? localableObject(cache[rowIndex][columnIndex])
					: null
					: null);
		} else {
			try {
				return localableObject(remoteTableModel.getValueAt(rowIndex,
										columnIndex));
			} catch (RemoteException e) {
				disconnect(e);
				return null;
			}
		}
	}

	public void setValueAt(Object value, int row, int column) {
		try {
			// Writes always go to the remote model, even when caching; the cached cell changes
			// only when an update arrives.
			remoteTableModel.setValueAt(value, row, column);
		} catch (RemoteException e) {
			disconnect(e);
		}
	}

	public String getColumnName(int columnIndex) {
		if (isCache) {
			// Past the cached names this returns an empty string, while a failed remote call
			// returns null.
			return (names.length > columnIndex ? names[columnIndex] : "");
		} else {
			try {
				return remoteTableModel.getColumnName(columnIndex);
			} catch (RemoteException e) {
				disconnect(e);
				return null;
			}
		}
	}
	
	// Grows the cache arrays when needed; returns true if they were replaced.
	private boolean ensureSize( int rows, int columns) {
		// Grows when more rows are needed than allocated or more columns than the first row holds;
		// rows become (rows + 1) * 2, so 10 rows allocate 22.
		if (rows > cache.length || cache.length > 0 && columns > cache[0].length){
			// Computed in long so that a row count near Integer.MAX_VALUE is rejected instead of
			// overflowing.
			final long newRows = (1L + rows) * 2;
			if (rows < 0 || columns < 0 || newRows > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Cannot size cache to "
													+ rows + "x" + columns);
			}
			final Object[][] newCache = new Object[(int) newRows][columns];
			final boolean [][] newEditable = new boolean[(int) newRows][columns];

			// Old cells are copied into the new rows, cut to the new width when that is narrower.
			for (int i = 0; i < newCache.length && i < cache.length; ++i) {
				System.arraycopy(	cache[i],
									0,
									newCache[i],
									0,
									Math.min(cache[i].length, newCache[i].length));
				System.arraycopy(	editable[i],
									0,
									newEditable[i],
									0,
									Math.min(editable[i].length, newEditable[i].length));
			}
			cache = newCache;
			editable = newEditable;
			return true;
		} else {
			return false;
		}
	}

	private static boolean coversRows(Object[] rows, int count) {
		// Checks that the array holds a non-null entry for each of the first count rows; a count
		// of zero or less always passes.
		if (count <= 0) {
			return true;
		}
		if (rows == null || rows.length < count) {
			return false;
		}
		for (int i = 0; i < count; ++i) {
			if (rows[i] == null) {
				return false;
			}
		}
		return true;
	}

	public void tableCacheUpdate(RemoteTableModelCacheUpdate rtmcu) {
		if (isCache) {
			// Validation comes before any field changes, so a rejected update leaves the cache as
			// it was; rows 3 to 5 give count 3 and need three non-null row arrays of each kind.
			if (rtmcu.getRowStart() >= 0 && rtmcu.getRowEnd() >= 0) {
				// A row end of Integer.MAX_VALUE is refused because getRowEnd() + 1 is used below
				// to size the cache.
				if (rtmcu.getRowEnd() == Integer.MAX_VALUE) {
					throw new IllegalArgumentException("Cache update row range out of bounds.");
				}
				final int count = rtmcu.getRowEnd() - rtmcu.getRowStart() + 1;
				if (!coversRows(rtmcu.getChangedRows(), count)
					|| !coversRows(rtmcu.getChangedEditable(), count)) {
					throw new IllegalArgumentException("Cache update rows do not match range "
														+ rtmcu.getRowStart()
														+ "-"
														+ rtmcu.getRowEnd());
				}
			}
			if (rtmcu.getChangedClasses() != null) {
				// Class arrays replace the old ones wholesale, and hasRemoteReferences is
				// recomputed from them.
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
				renderingHints = new RenderableTableModel.ColumnType[rtmcu.getRenderingHints().length];
				for (int i = 0; i < rtmcu.getRenderingHints().length; ++i) {
					// Hints arrive as enum names; an unknown name makes valueOf throw
					// IllegalArgumentException.
					renderingHints[i] = RenderableTableModel.ColumnType.valueOf(rtmcu.getRenderingHints()[i]);
				}
			}
			// Either count being non-negative means the update carries a size; both fields take
			// the sent values.
			if (rtmcu.getCountRows() >= 0 || rtmcu.getCountColumns() >= 0) {
				columnCount = rtmcu.getCountColumns();
				rowCount = rtmcu.getCountRows();
				ensureSize(	rtmcu.getCountRows(),
							rtmcu.getCountColumns());
			}

			if (rtmcu.getRowStart() >= 0 && rtmcu.getRowEnd() >= 0) {
				// A row block past the allocation grows the cache to rowEnd + 1 rows, e.g. rows 3
				// to 5 need 6.
				if (ensureSize(	rtmcu.getRowEnd() + 1,
								getColumnCount())) {
					System.err.println("Forced to resize cache to "
										+ (rtmcu.getRowEnd() + 1)
										+ "x"
										+ getColumnCount()
										+ " to accomodate an update.");
				}

				for (int i = 0;
					i < (rtmcu.getRowEnd() - rtmcu.getRowStart())
						+ 1; ++i) {
					// Each copy takes the narrower of the sent row and the cached row, so extra
					// sent cells are dropped.
					System.arraycopy(	rtmcu.getChangedRows()[i],
										0,
										cache[rtmcu.getRowStart() + i],
										0,
										Math.min(	rtmcu.getChangedRows()[i].length,
													cache[rtmcu.getRowStart()
													+ i].length));
					System.arraycopy(	rtmcu.getChangedEditable()[i],
										0,
										editable[rtmcu.getRowStart() + i],
										0,
										Math.min(	rtmcu.getChangedEditable()[i].length,
													editable[rtmcu.getRowStart()
													+ i].length));
				}
				if (hasRemoteReferences) {
					System.out.println(rmiName
										+ " early binding cached remote references.");
					// Every cached row up to rowCount is scanned, not only the updated ones,
					// turning remote references into shared local models.
					for (int i = 0; i < rowCount && i < cache.length; ++i) {
						for (int j=0; j<cache[i].length; ++j) {
							cache[i][j] = localableObject(cache[i][j]);
						}
					}
				}
			}
		} else {
			// An update while not caching breaks this model's contract.
			throw new IllegalStateException(
											"Received cache update I didn't want.");
		}
	}

	public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
		if (isCache) {
			// Columns past the cached hints read as Unknown; a failed remote call returns null.
			return (renderingHints.length > columnIndex ? renderingHints[columnIndex]
					: RenderableTableModel.ColumnType.Unknown);
		} else {
			try {
				return RenderableTableModel.ColumnType.valueOf(remoteTableModel.getRenderingHint(columnIndex));
			} catch (RemoteException e) {
				disconnect(e);
				return null;
			}
		}
	}

	/**
	 * Polls the remote table for updates to the data.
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
	
	// Reconnect loop: waits until disconnected, then retries until closed.
	public void run() {
		while (rmiName != null) {
			try {
				// Pauses ten seconds before each attempt, so a failing lookup repeats at most that
				// often.
				Thread.sleep(10000);
			} catch (InterruptedException ie) {
			}
			synchronized (this) {
				// The interrupt from close() wakes this wait so the loop sees the null name and
				// ends.
				while (rmiName != null && state != State.Disconnected) {
					try {
						wait();
					} catch (InterruptedException ie) {
					}
				}
			}
			if (rmiName != null) {
				connect();
			}
		}
	}

	public String toString() {
		// Fetched once and then reused; it stays null while no remote model is known or the call
		// fails.
		if (toString == null && remoteTableModel != null) {
			try {
				toString = remoteTableModel.remoteToString();
			} catch (RemoteException e) {
				disconnect(e);
			}
		}
		return toString;
	}

	public static void main(String[] args) {
	}

	public boolean addColumn(	String name,
								ColumnType columnType,
								String expression) {
		try {
			// The hint travels as the enum name, matching the valueOf conversion in
			// getRenderingHint.
			return remoteTableModel.addColumn(name, columnType.toString(), expression);
		} catch (RemoteException e) {
			disconnect(e);
			return false;
		}
	}

	public boolean removeColumn(String name) {
		try {
			return remoteTableModel.removeColumn(name);
		} catch (RemoteException e) {
			disconnect(e);
			return false;
		}
	}

	public void close() throws InterruptedException {
		try {
			if (remoteTableModel != null) {
				// The cache listener is unregistered first so that no update arrives while the
				// threads stop.
				remoteTableModel.removeTableModelCacheListener(myCacheListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (pollThread != null) {
			// Both loops check these fields after their sleep or wait, so the interrupt plus the
			// cleared field ends each thread, and join waits for it.
			this.pollInterval = -1;
			pollThread.interrupt();
			pollThread.join();
		}
		if (reconnectThread != null) {
			rmiName = null;
			reconnectThread.interrupt();
			reconnectThread.join();
		}
	}

	public void tableChanged(TableModelEvent e) {
		// Each received event is fired again to this model's local listeners.
		this.fireTableChanged(e);
	}

	private class Poller implements Runnable {

		public void run() {
			while (pollInterval > 0) {
				try {
					Thread.sleep(pollInterval);
				} catch (InterruptedException ie) {
				}
				// Checked again after the sleep so close() does not cause one last poll.
				if (pollInterval>0) {
					poll();
				}
			}
		}
	}
}

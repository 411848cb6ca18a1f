/*
 * Wraps another TableModel and re-exposes it, passing every row and column index through
 * overridable mapping hooks so subclasses can filter, sort or reshape what the wrapped model
 * shows. Events from the wrapped model reach tableChanged in one of two ways: directly, or in
 * socket mode through a local server socket, whose acceptor thread starts a receiver thread per
 * connection to decode records and call tableChanged. setModel and tableChanged do their work
 * between getLock().lock() and unlock(): setModel swaps models and fires, and tableChanged runs
 * preTableChanged, fires, then runs postTableChanged. Every event fired from here is converted to
 * an XTableModelEvent whose source is this model.
 */
package com.telletro.prop.model.table;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public abstract class XAbstractTableModel extends AbstractTableModel implements
		NestedTableModel, TableModelListener, XTableModel {
	/**
	 * Payload of the EXTRA event that setModel fires after a swap; structChanged records whether
	 * the structure event or the data event was fired for that swap.
	 */
	static class ModelSetEvent implements Serializable {
		private final boolean structChanged;

		public ModelSetEvent(boolean structChanged) {
			this.structChanged = structChanged;
		}
	}

	public XAbstractTableModel() {
		this(false);
	}

	/**
	 * Chooses how setModel attaches to the wrapped model: true routes events through a
	 * SocketTableModelListener and a local server socket, false registers this object directly.
	 */
	private boolean useSocketTableModelListener;

	@Override
	public void setUseSocketTableModelListener(boolean useSocketTableModelListener) {
		// XOR is true only when the flag actually changes. The model is detached with
		// setModel(null) under the old flag, which removes the old kind of listener, then
		// reattached under the new one; both calls fire change events.
		if (this.useSocketTableModelListener ^ useSocketTableModelListener) {
			TableModel model = getModel();
			setModel(null);
			this.useSocketTableModelListener = useSocketTableModelListener;
			setModel(model);
		}
	}

	/**
	 * Per-class instance counters guarded by the synchronized nextOrdinal. Example: the first
	 * instance of a given subclass gets 1 and the second gets 2, and each subclass counts on its
	 * own. The number is used only by toString when no model is set.
	 */
	private final static Map<Class<?>, Integer> ordinal = new HashMap<Class<?>, Integer>();
	private final static synchronized int nextOrdinal(Class<?> cls) {
		int o;
		if (ordinal.containsKey(cls)) {
			o = ordinal.get(cls);
		} else
			o = 0;
		++o;
		ordinal.put(cls, o);
		return o;
	}

	private final int myOrdinal = nextOrdinal(getClass());

	public XAbstractTableModel(boolean useSocketTableModelListener) {
		this.useSocketTableModelListener = useSocketTableModelListener;
	}
	public XAbstractTableModel(TableModel model) {
		this(model, false);
	}

	public XAbstractTableModel(TableModel model, boolean useSocketTableModelListener) {
		this.useSocketTableModelListener = useSocketTableModelListener;
		setModel(model);
	}

	/**
	 * Created together with serverSocket in setModel and reused while that socket stays open; in
	 * socket mode it is the listener registered on the wrapped model.
	 */
	private SocketTableModelListener socketTableModelListener;

	/**
	 * Accepts new socket connections from a remote source and routes their
	 * TableModelEvents to our TableModelListener
	 */
	private static Thread acceptor(final ServerSocket serverSocket,
			final TableModelListener listener, final TableModel source) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends once setModel closes the server socket: accept then throws, and
				// the stack trace is printed only if the socket is still open.
				while (!serverSocket.isClosed()) {
					try {
						Socket socket = serverSocket.accept();
						// Each connection gets its own receiver thread, so several senders can
						// feed the same listener at once.
						receiver(socket, listener, source).start();
					} catch (IOException e) {
						if (!serverSocket.isClosed())
							e.printStackTrace();
					}
				}
			};
		}, source.toString() + " Acceptor");
	}

	/**
	 * Passes all TableModelEvents from a remote source to the given
	 * TableModelListener.
	 */
	private static Thread receiver(final Socket socket,
			final TableModelListener listener, final TableModel source) {
		return new Thread(new Runnable() {
			// One event object is reused for every record read on this connection, so its fields
			// are overwritten before each tableChanged call.
			private XTableModelEvent xtme = new XTableModelEvent(source);

			@Override
			public void run() {
				try {
					DataInputStream ois = new DataInputStream(
							new BufferedInputStream(socket.getInputStream(),
									64 * 1024));
					// Each record is a type byte, a column byte, a first-row int, a last-row int
					// and a tag byte, followed by a double when the tag is 1 or an int when it is
					// 2; any other tag carries no payload. The loop ends only when a read throws.
					do {
						Byte type = ois.readByte();
						Byte column = ois.readByte();
						Integer firstRow = ois.readInt();
						Integer lastRow = ois.readInt();
						Byte eventType = ois.readByte();
						switch (eventType) {
						case 0: {
							xtme.setExtra(null);
						}
							break;
						case 1: {
							double d = ois.readDouble();
							xtme.setExtra(d);
						}
							break;
						case 2: {
							int i = ois.readInt();
							xtme.setExtra(i);
						}
							break;
						default:
							xtme.setExtra(null);
						}
						xtme.setType(type);
						xtme.setColumn(column);
						xtme.setFirstRow(firstRow);
						xtme.setLastRow(lastRow);
						listener.tableChanged(xtme);
					} while (true);
				} catch (EOFException eofe) {
					System.err.println(socket.getInetAddress()
							.getCanonicalHostName()
							+ ":"
							+ socket.getPort()
							+ " disconnected unexpectedly");
				} catch (IOException e) {
					System.err.println(socket.getInetAddress()
							.getCanonicalHostName()
							+ ":"
							+ socket.getPort()
							+ " Exception");
					e.printStackTrace();
				}
			};
		}, source.toString() + " Receiver");
	}

	private ServerSocket serverSocket;
	private static ServerSocket setupServerSocket(TableModelListener listener,
			TableModel source) {
		try {
			ServerSocket serverSocket;
			serverSocket = new ServerSocket();
			// Port 0 lets the system pick a free port; setModel reads the chosen port back through
			// getLocalPort when it builds the SocketTableModelListener.
			serverSocket.bind(new InetSocketAddress(InetAddress.getLocalHost()
					.getCanonicalHostName(), 0));
			Thread acceptor = acceptor(serverSocket, listener, source);
			acceptor.start();
			return serverSocket;
		} catch (IOException e) {
			// Wraps the IOException so that setModel, which declares no checked exceptions, can
			// pass it on.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the model
	 */
	@Override
	public TableModel getModel() {
		return model;
	}

	/**
	 * Hook called from tableChanged with the payload of each EXTRA event before that event is
	 * forwarded; it does nothing by default.
	 */
	protected void extraEvent(Object extra) {
	}

	/**
	 * Called after the model has been replaced, before the change events are
	 * fired
	 */
	protected abstract void modelSet(TableModel model, boolean structChanged);

	/**
	 * @param model
	 *            the model to set
	 */
	@Override
	public void setModel(TableModel model) {
		setModel(model, true);
	}

	/**
	 *
	 * @param model
	 * @param callbacks
	 *            if true this model listens to the new model
	 */
	public void setModel(TableModel model, boolean callbacks) {
		// Compared against the current model before anything changes. Replacing a model with one
		// that has identical column classes and names fires only a data-changed event.
		boolean structChanged = structureChanged(model, getModel());
		if (this.model != null) {
			// Detaching in socket mode also closes the server socket, which ends the acceptor
			// loop; because serverSocket is then null, the next attach builds a new socket and a
			// new listener.
			if (useSocketTableModelListener) {
				this.model.removeTableModelListener(this.socketTableModelListener);
				try {
					serverSocket.close();
					serverSocket = null;
				} catch (IOException e) {
					throw new RuntimeException();
				}
			} else
				this.model.removeTableModelListener(this);
		}
		try {
			// The model swap, the listener attach, modelSet and all three fired events happen
			// while the lock is held; the detach above runs before the lock is taken.
			getLock().lock();
			this.model = model;
			// With callbacks false, the new model is installed and events are fired, but no
			// listener is attached, so later changes in that model are not received here.
			if (callbacks && this.model != null) {
				if (useSocketTableModelListener) {
					if (serverSocket == null || serverSocket.isClosed()) {
						// no open server socket yet, set up a new one
						serverSocket = setupServerSocket(this, this);
						socketTableModelListener = new SocketTableModelListener(serverSocket.getInetAddress().getHostName(), serverSocket
								.getLocalPort());
					}
					this.model.addTableModelListener(this.socketTableModelListener);
				} else
					this.model.addTableModelListener(this);
			}
			modelSet(model, structChanged);
			if (structChanged)
				fireTableStructureChanged();
			else
				fireTableDataChanged();
			// Listeners get the structure or data event first, then this EXTRA event carrying a
			// ModelSetEvent.
			fireExtraEvent(new ModelSetEvent(structChanged));
		} finally {
			getLock().unlock();
		}
	}

	private TableModel model;

	/**
	 * Given a row of the underlying table model, returns the corresponding
	 * row of this model.
	 *
	 * @param row
	 *            the row of the underlying table model
	 * @return the row of this model.
	 */
	public int getOverlyingModelRow(int row) {
		// Identity mapping by default; getOverlyingExtents treats a negative result as a row that
		// has no counterpart in this model.
		return row;
	}

	/**
	 * Given a row of this model, returns the corresponding row of the
	 * underlying table model.
	 *
	 * @param row
	 *            the row of this model
	 * @return the row of the underlying table model.
	 */
	public int getUnderlyingModelRow(int row) {
		// Identity mapping by default; getValueAt and getLastValueAt return null when an override
		// returns a negative row.
		return row;
	}
	public int getUnderlyingModelColumn(int column) {
		return column;
	}
	@Override
	public JComponent getDebugPanel() {
		return null;
	}
	@Override
	public int getRowCount() {
		return model == null ? 0 : model.getRowCount();
	}
	@Override
	public int getColumnCount() {
		return model == null ? 0 : model.getColumnCount();
	}
	@Override
	public String getColumnName(int columnIndex) {
		return model == null ? null : model.getColumnName(getUnderlyingModelColumn(columnIndex));
	}
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return model == null ? null : model.getColumnClass(getUnderlyingModelColumn(columnIndex));
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return model == null ? false : model.isCellEditable(getUnderlyingModelRow(rowIndex), getUnderlyingModelColumn(columnIndex));
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A negative row from the caller throws, but a negative row or column produced by the
		// mapping hooks yields null. Example: if an override maps row 5 to -1, getValueAt(5, 0)
		// returns null.
		if (rowIndex >= 0) {
			rowIndex = getUnderlyingModelRow(rowIndex);
			columnIndex = getUnderlyingModelColumn(columnIndex);
			if (rowIndex >= 0 && columnIndex >= 0 && model != null)
				return model.getValueAt(rowIndex, columnIndex);
			return null;
		}
		throw new IllegalArgumentException("rowIndex (" + rowIndex
				+ ") is less than zero.");
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (model != null)
			model.setValueAt(aValue, getUnderlyingModelRow(rowIndex), getUnderlyingModelColumn(columnIndex));
	}

	@Override
	public ColumnType getRenderingHint(int columnIndex) {
		// Returns Unknown when there is no model or the model is not a RenderableTableModel;
		// otherwise returns the hint for the mapped column.
		return model == null ? ColumnType.Unknown : model instanceof RenderableTableModel ? ((RenderableTableModel) model)
				.getRenderingHint(getUnderlyingModelColumn(columnIndex)) : ColumnType.Unknown;
	}

	// ---- Start TableModelListener Support
	/*
	 * Models that need to remap their rows when the underlying table changes
	 * override preTableChanged and/or postTableChanged. A null result from
	 * either one means that nothing is fired for that step.
	 */

	/**
	 * Override this to map your rows.
	 */
	protected TableModelEvent preTableChanged(TableModelEvent e) {
		return e;
	}

	/**
	 * Override this to map your rows.
	 *
	 * @return TableModelEvent to fire or null
	 */
	protected TableModelEvent postTableChanged(TableModelEvent e) {
		return null;
	}

	/**
	 * Fires the given extra event
	 */
	protected void fireExtraEvent(Object extra) {
		// Calls the superclass directly, skipping this class's fireTableChanged; the event is
		// already an XTableModelEvent whose type, first row and last row are all EXTRA.
		super.fireTableChanged(new XTableModelEvent(this, extra));
	}

	@Override
	protected boolean fireTableChanged(TableModelEvent e) {
		XTableModelEvent xe = null;
		// Plain events are rewrapped with this model as source, a new serial id and column -1,
		// which is TableModelEvent.ALL_COLUMNS, so the original column is not kept.
		if (e instanceof XTableModelEvent)
			xe = (XTableModelEvent) e;
		else
			xe = new XTableModelEvent(e, this, e.getFirstRow(), e.getLastRow(),
					-1, e.getType());
		return super.fireTableChanged(xe);
	}

	// Returning true skips the locked pre/fire/post handling of the event
	protected boolean nolockTableChanged(TableModelEvent e) {
		return false;
	}

	@Override
	public final void tableChanged(TableModelEvent e) {
		// The payload goes to extraEvent first, and the event then follows the same path as every
		// other event. The cast requires any event of type EXTRA to be an XTableModelEvent.
		if (e.getType() == XTableModelEvent.EXTRA)
			extraEvent(((XTableModelEvent) e).getExtra());
		// EXTRA events are forwarded like any other event
		if (nolockTableChanged(e))
			return;
		try {
			getLock().lock();
			// postTableChanged receives what preTableChanged returned, which may be null, and its
			// own non-null result is fired as a second event. Example: with the defaults, pre
			// returns e, which is fired, and post returns null, so exactly one event goes out.
			e = preTableChanged(e);
			if (e != null)
				fireTableChanged(e);
			e = postTableChanged(e);
			if (e != null)
				fireTableChanged(e);
		} finally {
			getLock().unlock();
		}
	}
	protected MinMax getOverlyingExtents(int underlyingFirstRow,
			int underlyingLastRow) {
		MinMax mm = new MinMax();
		// A last row of Integer.MAX_VALUE means through the end of the table, so the loop stops at
		// getRowCount() - 1. Rows that map to a negative value are skipped. Example: underlying
		// rows 2..4 mapping to 7, -1 and 3 give a minimum of 3 and a maximum of 7.
		for (int i = underlyingFirstRow; i <= (+Integer.MAX_VALUE == underlyingLastRow ? getRowCount() - 1 : underlyingLastRow); i++) {
			int overRow = getOverlyingModelRow(i);
			if (overRow >= 0) {
				mm.setMaxIfLarger(overRow);
				mm.setMinIfSmaller(overRow);
			}
		}
		return mm;
	}
	@Override
	public String toString() {
		// Without a model, the superclass string is tagged with the per-class ordinal; with one,
		// the wrapped model's string is appended after "->", so nested wrappers print as a chain.
		return getModel() == null ? super.toString() + "[" + myOrdinal + "]"
				: super.toString() + "->" + getModel().toString();
	}

	@Override
	public boolean addColumn(String name, ColumnType columnType,
			String expression) {
		if (getModel() instanceof RenderableTableModel)
			return ((RenderableTableModel) getModel()).addColumn(name,
					columnType, expression);
		return false;
	}

	@Override
	public boolean removeColumn(String name) {
		if (getModel() instanceof RenderableTableModel)
			return ((RenderableTableModel) getModel()).removeColumn(name);
		return false;
	}

	protected static boolean structureChanged(TableModel model1,
			TableModel model2) {
		// Both null counts as unchanged, and exactly one null counts as changed. Otherwise the
		// column counts must match, and each column's class and name must be equal. Example: two
		// 3-column models whose column 1 is Integer in one and Double in the other report a
		// change.
		if (model1 == null && model2 == null)
			return false;
		if (model1 == null ^ model2 == null)
			return true;
		int columns1 = model1.getColumnCount();
		int columns2 = model2.getColumnCount();
		if (columns1 != columns2)
			return true;
		for (int i = 0; i < columns1; i++) {
			if (!(model1.getColumnClass(i).equals(model2.getColumnClass(i))))
				return true;
			if (!(model1.getColumnName(i).equals(model2.getColumnName(i))))
				return true;
		}
		return false;
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		// Socket listeners are opened before they are registered; if opening fails, the
		// RuntimeException is thrown before super.addTableModelListener runs, so the listener is
		// not added.
		if (listener instanceof SocketTableModelListener) {
			try {
				System.out.println("Added a socket listener to "+toString()+" at "+listener);
				((SocketTableModelListener) listener).open();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		super.addTableModelListener(listener);
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		if (listener instanceof SocketTableModelListener) {
			// Replaces the argument with the registered instance that equals it, so the instance
			// removed and closed is the one that was opened; if none matches, the argument itself
			// is closed.
			for (int i = 0; i < listenersSimple.length; i++) {
				if (listenersSimple[i].equals(listener)) {
					listener = listenersSimple[i];
				}
			}
		}
		super.removeTableModelListener(listener);
		if (listener instanceof SocketTableModelListener) {
			System.out.println("Removed a socket listener to "+toString()+" at "+listener);
			try {
				((SocketTableModelListener) listener).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object getLastValueAt(int rowIndex, int columnIndex) {
		// Follows the same mapping and null rules as getValueAt, and also returns null when the
		// wrapped model is not a NestedTableModel.
		if (rowIndex >= 0) {
			rowIndex = getUnderlyingModelRow(rowIndex);
			columnIndex = getUnderlyingModelColumn(columnIndex);
			if (rowIndex >= 0 && columnIndex >= 0 && model != null) {
				if (model instanceof NestedTableModel)
					return ((NestedTableModel) model).getLastValueAt(rowIndex, columnIndex);
				else
					return null;
			}
			return null;
		}
		throw new IllegalArgumentException("rowIndex (" + rowIndex
				+ ") is less than zero.");
	}
}

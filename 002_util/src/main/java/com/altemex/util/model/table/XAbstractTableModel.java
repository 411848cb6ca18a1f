/*
 * Wraps an underlying TableModel and presents it as its own, routing every read and write through
 * row and column mapping hooks that are identity by default. Changes in the underlying model reach
 * tableChanged in one of two ways: by direct listener registration or, in socket mode, through a
 * local server socket whose acceptor and receiver threads decode binary event records.
 * tableChanged and setModel both run under getLock(), and events are re-fired with this model as
 * source. setModel detaches the old listener, swaps the model, attaches the new listener and calls
 * modelSet. It then fires a structure or data change, followed by an extra event carrying a
 * ModelSetEvent.
 */
package com.altemex.util.model.table;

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

public abstract class XAbstractTableModel extends AbstractTableModel implements NestedTableModel, TableModelListener, XTableModel {

	/**
	 * Payload of the extra event fired at the end of setModel, telling listeners whether the
	 * column structure changed; it is Serializable so XTableModelEvent.writeObject sends it
	 * instead of null.
	 */
	static class ModelSetEvent implements Serializable{
		private final boolean structChanged;
		public ModelSetEvent(boolean structChanged) {
			this.structChanged = structChanged;
		}
	}
	
	public XAbstractTableModel() {
		this(false);
	}
	
	
	/**
	 * Set only while socket mode is on and a model is attached; closing it ends the acceptor loop.
	 */
	private ServerSocket serverSocket;

	private boolean useSocketTableModelListener;
	
	public void setUseSocketTableModelListener(boolean b) {
		// XOR is true only when the flag actually changes. The model is first detached with the
		// old flag still in force, so setModel(null) removes the listener of the old kind. It is
		// then reattached under the new flag, and both steps fire change events.
		if(useSocketTableModelListener ^ b) {
			TableModel model = getModel();
			setModel(null);
			useSocketTableModelListener = b;
			setModel(model);
		}
	}
	
	private static final Map<Class<?>, Integer> ordinal = new HashMap<Class<?>, Integer>();
	
	

	/**
	 * Per-class counter under a static lock: the first instance of a given concrete class gets 1,
	 * the next 2, and so on, and counts of different classes are independent.
	 */
	private static final synchronized int nextOrdinal(Class<?> cls) {
		int priorOrdinal = 0;
		if(ordinal.containsKey(cls)) {
			priorOrdinal = ordinal.get(cls);
		}
		int newOrdinal = priorOrdinal+1;
		ordinal.put(cls, newOrdinal);
		return newOrdinal;
	}
	
	
	/**
	 * getClass() gives the runtime subclass, so numbering is per concrete class; toString shows it
	 * when no model is set.
	 */
	private final int myOrdinal = nextOrdinal(getClass());
	
	public XAbstractTableModel(boolean useSocketTableModelListener) {
		this.useSocketTableModelListener = useSocketTableModelListener;
	}

	public XAbstractTableModel(TableModel model) {
		this(model, false);
	}

	/**
	 * The flag is assigned before setModel because setModel reads it to choose the listener path;
	 * modelSet is therefore called during construction, before the subclass's own field
	 * initialisers have run.
	 */
	public XAbstractTableModel(TableModel model, boolean useSocketTableModelListener) {
		this.useSocketTableModelListener = useSocketTableModelListener;
		setModel(model);
	}

	/**
	 * Builds, but does not start, a thread that accepts connections until the server socket is
	 * closed, starting one receiver thread per connection.
	 */
	private static Thread acceptor(final ServerSocket serverSocket, final TableModelListener tml, final TableModel source) {
		return new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Socket socket = serverSocket.accept();
						XAbstractTableModel.receiver(socket, tml, source).start();
					} catch (IOException e) {
						// Closing the socket in setModel ends a blocked accept with an
						// IOException, so that case is ignored and only errors on an open socket
						// are printed.
						if(!serverSocket.isClosed()) {
							e.printStackTrace();
						}
					}
				}
			}
		}, source.toString()+" Acceptor");
	}

	/**
	 * Builds, but does not start, a thread that reads fixed-layout binary records from one
	 * connection and passes each to tml as an XTableModelEvent.
	 */
	private static Thread receiver(final Socket socket, final TableModelListener tml, final TableModel source) {
		return new Thread(new Runnable() {
			// One event object is reused for every record, so a listener that keeps it sees its
			// fields overwritten by the next record; copy() gives a detached snapshot.
			private XTableModelEvent xtme;
			{
				xtme = new XTableModelEvent(source);
			}
			public void run() {
				try {
					DataInputStream ois = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
					// Each record is byte type, byte column, int firstRow, int lastRow and a tag
					// byte, 11 bytes in all, plus 8 for a double or 4 for an int extra. Reading
					// type and column as bytes limits them to -128..127. The loop ends only
					// through an exception.
					while (true) {
						xtme.setType(ois.readByte());
						xtme.setColumn(ois.readByte());
						xtme.setFirstRow(ois.readInt());
						xtme.setLastRow(ois.readInt());
						// Tag 1 carries a double and tag 2 an int; 0 and any other value give no
						// extra and read no further bytes.
						byte t = ois.readByte();
						switch(t) {
						case 0:
							xtme.setExtra(null);
							break;
						case 1:
							xtme.setExtra(ois.readDouble());
							break;
						case 2:
							xtme.setExtra(ois.readInt());
							break;
						default:
							xtme.setExtra(null);
						}
						tml.tableChanged(xtme);
					}
				} catch(EOFException eofe) {
					// Reached when the stream ends while the next record is awaited; other I/O
					// errors are printed with their stack trace.
					System.err.println(socket.getInetAddress().getCanonicalHostName()+":"+socket.getPort()+" disconnected unexpectedly");
				} catch (IOException e) {
					System.err.println(socket.getInetAddress().getCanonicalHostName()+":"+socket.getPort()+" Exception");
					e.printStackTrace();
				}
			
			}
		}, source.toString() + " Receiver");
	}

	private static ServerSocket setupServerSocket(TableModelListener tml, TableModel source) {
		try {
			ServerSocket serverSocket = new ServerSocket();
			// Port 0 lets the system pick a free port, which getLocalPort later reads back for the
			// socket listener; bind failures surface as RuntimeException.
			serverSocket.bind(new InetSocketAddress(InetAddress.getLocalHost().getCanonicalHostName(), 0));
			Thread acceptor = acceptor(serverSocket, tml, source);
			acceptor.start();
			return serverSocket;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public TableModel getModel() {
		return model;
	}

	protected void extraEvent(Object extra) {
		
	}
	
	protected abstract void modelSet(TableModel model, boolean structChanged);

	public void setModel(TableModel model) {
		setModel(model, true);
	}

	private TableModel model;
	
	private SocketTableModelListener socketTableModelListener;

	/**
	 * With callbacks false the model is swapped and events fire, but no listener is registered on
	 * it, so later changes in that model do not reach this one.
	 */
	public void setModel(TableModel model, boolean callbacks) {
		// Structure is compared against the old model before it is replaced; for example,
		// replacing a null model with a non-null one always counts as a structural change.
		boolean structChanged = structureChanged(model, getModel());
		// Listener removal happens outside the lock and must use the current flag, since the kind
		// of listener registered depends on it.
		if (this.model != null) {
			if(useSocketTableModelListener) {
				this.model.removeTableModelListener(socketTableModelListener);
				try {
					if (serverSocket != null) {
						serverSocket.close();
					}
					serverSocket = null;
				} catch (IOException e) {
					throw new RuntimeException();
				}
			} else {
				this.model.removeTableModelListener(this);
			}
		}
		try {
			getLock().lock();
			this.model = model;
			if (callbacks) {
				if (this.model != null) {
					if(useSocketTableModelListener) {
						// A new server socket and listener are created only when none is open;
						// otherwise the existing listener is reused for the new model.
						if (serverSocket == null || serverSocket.isClosed()) {
							serverSocket = setupServerSocket(this, this);
							socketTableModelListener = new SocketTableModelListener(serverSocket.getInetAddress().getHostName(), serverSocket.getLocalPort());
						}
						this.model.addTableModelListener(socketTableModelListener);
					} else {
						this.model.addTableModelListener(this);
					}
				}
			}
			// Subclasses see the new model before any event fires, so listeners reacting to the
			// fired events already see whatever modelSet prepared.
			modelSet(model, structChanged);
			if (structChanged) {
				fireTableStructureChanged();
			} else {
				fireTableDataChanged();
			}
			// Fired last, after the structure or data change, carrying the same structChanged
			// flag.
			fireExtraEvent(new ModelSetEvent(structChanged));
		} finally {
			getLock().unlock();
		}
	}

	public int getOverlyingModelRow(int row) {
		return row;
	}

	public int getUnderlyingModelRow(int row) {
		return row;
	}

	public int getUnderlyingModelColumn(int column) {
		return column;
	}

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
		// A negative caller row throws before mapping; a missing model, or a mapping that returns
		// a negative row or column, yields null instead of reaching the model.
		if (rowIndex >= 0) {
			rowIndex = getUnderlyingModelRow(rowIndex);
			columnIndex = getUnderlyingModelColumn(columnIndex);
			if (rowIndex >= 0 && columnIndex >= 0 && model != null) {
				return model.getValueAt(rowIndex, columnIndex);
			} else {
				return null;
			}
		} else {
			throw new IllegalArgumentException("rowIndex (" + rowIndex + ") is less than zero.");
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (model != null) {
			model.setValueAt(aValue, getUnderlyingModelRow(rowIndex), getUnderlyingModelColumn(columnIndex));
		}
	}

	@Override
	public ColumnType getRenderingHint(int columnIndex) {
		// Unknown unless the model supports rendering hints; the column is mapped before being
		// passed on.
		return model == null ? ColumnType.Unknown : model instanceof RenderableTableModel ? ((RenderableTableModel)model).getRenderingHint(getUnderlyingModelColumn(columnIndex)) : ColumnType.Unknown;
	}
	
	protected TableModelEvent preTableChanged(TableModelEvent e) {
		return e;
	}

	protected TableModelEvent postTableChanged(TableModelEvent e) {
		return null;
	}

	/**
	 * Calls the superclass directly, skipping this class's fireTableChanged wrapping; the event
	 * already has type -2 and this model as source.
	 */
	protected void fireExtraEvent(Object extra) {
		super.fireTableChanged(new XTableModelEvent(this, extra));
	}
	
	/**
	 * Events that are already XTableModelEvents are forwarded as they are, keeping their source,
	 * id and extra; any other event is rewrapped with column -1 (all columns), a fresh id and the
	 * original rows and type.
	 */
	@Override
	protected boolean fireTableChanged(TableModelEvent e) {
		// The source of this changed event would have originated from our base
		// underlying model and we want it to originate from us
		XTableModelEvent xe = null;
		if(e instanceof XTableModelEvent) {
			xe = (XTableModelEvent) e;
		} else {
			xe = new XTableModelEvent(e, this, e.getFirstRow(), e.getLastRow(), -1, e.getType());
		}
		return super.fireTableChanged(xe);
	}

	protected boolean nolockTableChanged(TableModelEvent e) {
		return false;
	}

	@Override
	public final void tableChanged(TableModelEvent e) {
		// Type -2 marks an extra event, which must be an XTableModelEvent for the cast; extraEvent
		// runs before the lock is taken and before nolockTableChanged can end handling.
		if(e.getType() == -2) {
			extraEvent(((XTableModelEvent)e).getExtra());
		}
		// A subclass returning true handles the event itself without the lock, and nothing is
		// re-fired.
		if (nolockTableChanged(e)) {
			return;
		}
		try {
			getLock().lock();
			// preTableChanged may replace the event or return null to fire nothing;
			// postTableChanged then receives that result, possibly null, and by default returns
			// null so only one event fires.
			e = preTableChanged(e);
			if (e != null) {
				// The source of this changed event would have originated from our base
				// underlying model and we want it to originate from us
				fireTableChanged(e);
			}
			e = postTableChanged(e);
			if (e != null) {
				// The source of this changed event would have originated from our base
				// underlying model and we want it to originate from us
				fireTableChanged(e);
			}
		} finally {
			getLock().unlock();
		}
	}

	protected MinMax getOverlyingExtents(int underlyingFirstRow, int underlyingLastRow) {
		MinMax mm = new MinMax();
		// Integer.MAX_VALUE as the last row, which TableModelEvent uses for all rows, is capped at
		// this model's last row. Rows mapping to a negative overlying index are skipped; for
		// example, underlying rows 2..4 mapping to 7, -1 and 5 feed only 7 and 5 into mm.
		for (int i = underlyingFirstRow; i <= (Integer.MAX_VALUE == underlyingLastRow?getRowCount()-1:underlyingLastRow); i++) {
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
		// Without a model, the per-class ordinal tells instances apart; with one, this model's
		// text is followed by '->' and the wrapped model's own text, which repeats for nested
		// models.
		if(getModel()==null) {
			return super.toString()+"["+myOrdinal+"]";
		} else {
			return super.toString()+"->"+getModel().toString();
		}
	}

	@Override
	public boolean addColumn(String name, ColumnType columnType, String expression) {
		if(getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel)getModel()).addColumn(name, columnType, expression);
		} else {
			return false;
		}
	}

	@Override
	public boolean removeColumn(String name) {
		if(getModel() instanceof RenderableTableModel) {
			return ((RenderableTableModel)getModel()).removeColumn(name);
		} else {
			return false;
		}
	}

	/**
	 * Checks whether two TableModels differ structurally, namely in their column counts, names or types
	 */
	protected static boolean structureChanged(TableModel model1, TableModel model2) {
		// Both null means no change, and exactly one null means a change. Otherwise the column
		// counts are compared, then each column's class and name, and the first difference returns
		// true; for example, two three-column models whose column 1 is Integer in one and Double
		// in the other give true. Classes and names from model1 must be non-null, since equals is
		// called on them.
		if(model1 == null && model2 == null) {
			return false;
		}
		if((model1 == null) ^ (model2 == null)) {
			return true;
		}
		int columns1 = model1.getColumnCount();
		int columns2 = model2.getColumnCount();
		if(columns1 != columns2) {
			return true;
		}
		for(int i=0; i<columns1; i++) {
			if(!model1.getColumnClass(i).equals(model2.getColumnClass(i))) {
				return true;
			}
			if(!model1.getColumnName(i).equals(model2.getColumnName(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		// A socket listener is opened before it is registered; if opening fails, a
		// RuntimeException propagates and the listener is not added.
		if(listener instanceof SocketTableModelListener) {
			try {
				System.out.println("Added a socket listener to " + this.toString() + " at " +listener);
				((SocketTableModelListener)listener).open();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		super.addTableModelListener(listener);
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		if(listener instanceof SocketTableModelListener) {
			// The passed listener may be a different object that is only equal to the registered
			// one, so the registered instance is looked up and used for removal and closing.
			for(int i=0; i<listenersSimple.length; i++) {
				if(listenersSimple[i].equals(listener)) {
					listener = listenersSimple[i];
				}
			}
		}
		super.removeTableModelListener(listener);
		// The listener is closed only after it is unregistered; close failures are printed, not
		// thrown.
		if(listener instanceof SocketTableModelListener) {
			System.out.println("Removed a socket listener to " + this.toString() + " at " +listener);
			try {
				((SocketTableModelListener)listener).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object getLastValueAt(int rowIndex, int columnIndex) {
		// Uses the same index checks and mapping as getValueAt; only a NestedTableModel can supply
		// a last value, and any other model gives null.
		if (rowIndex >= 0) {
			rowIndex = getUnderlyingModelRow(rowIndex);
			columnIndex = getUnderlyingModelColumn(columnIndex);
			if (rowIndex >= 0 && columnIndex >= 0 && model != null) {
				if(model instanceof NestedTableModel) {
					return ((NestedTableModel)model).getLastValueAt(rowIndex, columnIndex);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			throw new IllegalArgumentException("rowIndex (" + rowIndex + ") is less than zero.");
		}
	}

	
}

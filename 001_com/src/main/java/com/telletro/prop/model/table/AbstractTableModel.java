package com.telletro.prop.model.table;

import com.telletro.prop.rmi.ReentrantLock;
import com.telletro.prop.rmi.ReentrantLockImpl;
import com.telletro.prop.rmi.RemoteInvocationHandlerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Abstract table model that presents a varying number of rows with a fixed
 * column count and types. This class has no default constructors, so any
 * subclass should initialize at least the type and column headers as part of
 * its constructor.
 */
abstract public class AbstractTableModel implements TableModel {
	/**
	 * The set is the authoritative list of listeners. listenersSimple is the array that firing
	 * iterates over.
	 */
	private final Set<TableModelListener> listeners = Collections
			.synchronizedSet(new HashSet<TableModelListener>());
	protected TableModelListener[] listenersSimple = new TableModelListener[0];

	/**
	 * Adding and removing listeners and firing events all take this lock, so a listener change
	 * never interleaves with an event delivery.
	 */
	private final ReentrantLock eventLock = new ReentrantLockImpl(true);
	/**
	 * One whole-table event instance is reused by every fireTableDataChanged call.
	 */
	private final TableModelEvent tme = new TableModelEvent(this);

	static {
		//
		// Keep the event lock from being serialized
		//
		RemoteInvocationHandlerImpl.doNotSerialize(ReentrantLock.class);
	}

	/**
	 * Returns the maximum number of milliseconds after which a lock waiting to
	 * fire an event will wait. The default is 10 seconds.
	 */
	protected long maxWaitMilliseconds() {
		return 10000L;
	}

	/**
	 * Returns the number of listeners to this model
	 * 
	 * @return Number of {@link TableModelListener}s registered with this
	 *         instance
	 */
	protected int getListenerCount() {
		return this.listeners.size();
	}

	private final void checkDefunctListeners() {
		for (int i = 0; i < this.listenersSimple.length; ++i) {
			try {
				// Used as a probe. A listener whose equals call throws is treated as defunct and
				// dropped.
				this.listenersSimple[i].equals(null);
			} catch (Exception e) {
				this.listeners.remove(this.listenersSimple[i]);
				System.err.println(new StringBuilder(
						"Removed a defunct listener from ").append(this
						.toString()).append(" -- ").append(e.getMessage())
						.toString());
			}
		}

		// toArray fills the existing array in place when it is large enough and writes a null
		// after the last listener. For that reason single-event firing skips null entries.
		this.listenersSimple = this.listeners.toArray(this.listenersSimple);
	}

	public void addTableModelListener(TableModelListener listener) {
		try {
			this.getLock().lock();
			this.checkDefunctListeners();
			this.listeners.add(listener);
			this.listenersSimple = this.listeners
					.toArray(this.listenersSimple);
		} finally {
			this.getLock().unlock();
		}
	}

	public void removeTableModelListener(TableModelListener listener) {
		try {
			this.getLock().lock();
			this.checkDefunctListeners();
			this.listeners.remove(listener);
			this.listenersSimple = this.listeners
					.toArray(new TableModelListener[0]);
		} finally {
			this.getLock().unlock();
		}
	}

	public ReentrantLock getLock() {
		return this.eventLock;
	}

	public boolean fireTableDataChanged() {
		return this.fireTableChanged(tme);
	}

	protected boolean isLockContentionCritical() {
		return true;
	}

	protected boolean fireTableChanged(final TableModelEvent e) {
		boolean locked = false;

		try {
			// Clears a pending interrupt so tryLock does not throw at once because of it.
			Thread.interrupted();
			// Waits at most maxWaitMilliseconds. On timeout the event is dropped and false is
			// returned.
			if (locked = this.getLock().tryLock(this.maxWaitMilliseconds(),
					TimeUnit.MILLISECONDS)) {
				// Loops over a local reference. Removing a failing listener assigns a new array
				// and leaves this loop unaffected.
				final TableModelListener[] listeners = this.listenersSimple;
				for (final TableModelListener listener : listeners) {
					try {
						if (listener != null) {
							listener.tableChanged(e);
						}
					} catch (Throwable t) {
						try {
							// Runs while this thread already holds the event lock, so it depends
							// on the lock being reentrant.
							this.removeTableModelListener(listener);
							System.err.println(new StringBuilder(
									"Removed a listener firing a ").append(e)
									.append(" on thread ").append(
											Thread.currentThread()).toString());
							t.printStackTrace();
						} catch (Throwable t2) {
							System.err.println(this
									+ " removing a listener.");
							t2.printStackTrace();
						}
					}
				}

				return true;
			} else {
				// Only the diagnostic output depends on this flag. The event is lost either way,
				// and the log includes the owner's stack.
				if (this.isLockContentionCritical()) {
					System.err.println(new StringBuilder(Thread.currentThread()
							.getName()).append(" Unable to acquire (held by \"")
							.append(this.getLock().getOwnerName()).append(
									"\") lock after ").append(
									this.maxWaitMilliseconds()).append(
									"ms to fire TableModelEvent:").append(e)
							.toString());
					System.err.println(new StringBuilder("----- ").append(
							Thread.currentThread().getName()).append(" STACK -----")
							.toString());
					Thread.dumpStack();
					System.err.println(new StringBuilder("----- ").append(
							this.getLock().getOwnerName()).append(" STACK -----")
							.toString());
					for (StackTraceElement ste : this.getLock()
							.getOwnerStackTrace()) {
						System.err
								.println(new StringBuilder("\t")
										.append(ste.toString()).toString());
					}
				}
			}
		} catch (InterruptedException ie) {
			if (this.isLockContentionCritical()) {
				System.err.println(new StringBuilder(
						"Interrupted waiting for Lock to fire TableModelEvent:")
						.append(e).toString());
			}
		} finally {
			if (locked) {
				this.getLock().unlock();
			}
		}

		return false;
	}

	/**
	 * Notifies all listeners of each of the given events in turn.
	 * 
	 * @return <code>true</code> if the events were delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         events.
	 */
	protected boolean fireTableChanged(final TableModelEvent[] events) {
		TableModelEvent e = null;
		boolean locked = false;

		try {
			// Uses a fixed 10000 ms whatever maxWaitMilliseconds returns, and does not clear the
			// interrupt status first.
			if (locked = this.getLock().tryLock(10000, TimeUnit.MILLISECONDS)) {
				final TableModelListener[] listeners = this.listenersSimple;

				// Every event is delivered under a single lock hold, so no other firing can fall
				// between two events of the batch.
				for (int i = 0; i < events.length; ++i) {
					e = events[i];
					for (TableModelListener listener : listeners) {
						try {
							listener.tableChanged(e);
						} catch (Throwable t) {
							try {
								this.removeTableModelListener(listener);
								System.err.println(new StringBuilder(
										"Removed a listener firing a ").append(
										e).append(" on thread ").append(
										Thread.currentThread()).toString());
								t.printStackTrace();
							} catch (Throwable t2) {
								System.err.println(this
										+ " removing a listener.");
								t2.printStackTrace();
							}
						}
					}
				}

				return true;
			} else {
				if (this.isLockContentionCritical()) {
					System.err
							.println("Unable to acquire lock to fire TableModelEvent:"
									+ e);
				}
			}
		} catch (InterruptedException ie) {
			if (this.isLockContentionCritical()) {
				System.err
						.println("Interrupted waiting for Lock to fire TableModelEvent:"
								+ e);
			}
		} finally {
			if (locked) {
				this.getLock().unlock();
			}
		}

		return false;
	}

	/**
	 * A single HEADER_ROW event is reused for every structure change.
	 */
	private final XTableModelEvent structureChangedEvent = new XTableModelEvent(
			this, TableModelEvent.HEADER_ROW);

	/**
	 * Notifies all listeners that the table's structure has changed. The number
	 * of columns in the table, and the names and types of the new columns may
	 * be different from the previous state. If the <code>JTable</code> receives
	 * this event and its <code>autoCreateColumnsFromModel</code> flag is set it
	 * discards any table columns that it had and reallocates default columns in
	 * the order they appear in the model. This is the same as calling
	 * <code>setModel(TableModel)</code> on the <code>JTable</code>.
	 * 
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 * @see #fireTableChanged
	 */
	public boolean fireTableStructureChanged() {
		return this.fireTableChanged(this.structureChangedEvent);
	}

	/**
	 * Notifies all listeners that rows in the range <code>[firstRow,
	 * lastRow]</code>, inclusive, have been inserted.
	 * 
	 * @param firstRow
	 *            the first row
	 * @param lastRow
	 *            the last row
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 * 
	 * @see #fireTableChanged
	 */
	public boolean fireTableRowsInserted(int firstRow, int lastRow) {
		final XTableModelEvent rowsInsertedEvent = new XTableModelEvent(
				this, firstRow, lastRow,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
		rowsInsertedEvent.setExtra(null);
		return this.fireTableChanged(rowsInsertedEvent);
	}

	/**
	 * Notifies all listeners that the data in the range <code>[firstRow,
	 * lastRow]</code>, inclusive, have been updated.
	 * 
	 * @param firstRow
	 *            the first row
	 * @param lastRow
	 *            the last row
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 * 
	 * @see #fireTableChanged
	 */
	public boolean fireTableRowsUpdated(int firstRow, int lastRow) {
		return this.fireTableRowsUpdated(firstRow, lastRow,
				TableModelEvent.ALL_COLUMNS);
	}

	/**
	 * Fire a {@link TableModelEvent} that indicates a value has changed within
	 * one or more rows
	 * 
	 * @param firstRow
	 *            First row affected by the change
	 * @param lastRow
	 *            Last row affected by the change
	 * @param column
	 *            Column index affected by the change. May be
	 *            {@link javax.swing.event.TableModelEvent#ALL_COLUMNS}
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 */
	public boolean fireTableRowsUpdated(int firstRow, int lastRow, int column) {
		final XTableModelEvent rowsUpdatedEvent = new XTableModelEvent(
				this, firstRow, lastRow, column, TableModelEvent.UPDATE);
		rowsUpdatedEvent.setExtra(null);
		return this.fireTableChanged(rowsUpdatedEvent);
	}

	public boolean fireTableRowsUpdated(int firstRow, int lastRow, int column,
			Object extra) {
		final XTableModelEvent rowsUpdatedEvent = new XTableModelEvent(
				this, firstRow, lastRow, column, TableModelEvent.UPDATE);
		rowsUpdatedEvent.setExtra(extra);
		return this.fireTableChanged(rowsUpdatedEvent);
	}

	/**
	 * Notifies all listeners that rows in the range <code>[firstRow,
	 * lastRow]</code>, inclusive, have been deleted.
	 * 
	 * @param firstRow
	 *            the first row
	 * @param lastRow
	 *            the last row
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 * 
	 * @see #fireTableChanged
	 */
	public boolean fireTableRowsDeleted(int firstRow, int lastRow,
			Object extra) {
		final XTableModelEvent rowsDeletedEvent = new XTableModelEvent(
				this, firstRow, lastRow,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
		rowsDeletedEvent.setExtra(extra);
		return this.fireTableChanged(rowsDeletedEvent);
	}

	public boolean fireTableRowsDeleted(int firstRow, int lastRow) {
		return this.fireTableRowsDeleted(firstRow, lastRow, null);
	}

	/**
	 * Convenience method that fires a single update event covering the range
	 * from the lowest to the highest index contained in <I>indexes</I>.
	 * 
	 * @param indexes
	 *            Array of updated rows in the table model
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 */
	public boolean fireTableRowsUpdated(Integer[] indexes) {
		return this.fireTableRowsUpdated(Arrays.asList(indexes));
	}

	/**
	 * Convenience method that fires a single update event covering the range
	 * from the lowest to the highest index contained in <I>indexes</I>.
	 * 
	 * @param indexes
	 *            List of updated rows in the table model
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 */
	public boolean fireTableRowsUpdated(List<Integer> indexes) {
		// Fires one event from the smallest to the largest index, so unlisted rows in between are
		// reported too. For example, [7, 3, 5] fires 3..7. A null or empty list returns true
		// without firing.
		if ((indexes != null) && (indexes.size() > 0)) {
			int first = Integer.MAX_VALUE;
			int last = Integer.MIN_VALUE;

			for (int i : indexes) {
				first = Math.min(first, i);
				last = Math.max(last, i);
			}

			return this.fireTableRowsUpdated(first, last);
		}

		return true;
	}

	/**
	 * Convenience method to potentially aggregate contiguous rows in a list
	 * from the integers contained in <I>indexes</I> into a set of contiguous
	 * rows whose index refers to a position in the underlying table model, then
	 * call fireTableRowsInserted for each component block of such segments. The
	 * array is wrapped into a {@link java.util.List} and <b>will</b> be sorted
	 * as a result of the call.
	 * 
	 * @param indexes
	 *            Array of inserted rows in the table model
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 */
	public boolean fireTableRowsInserted(Integer[] indexes) {
		return this.fireTableRowsInserted(Arrays.asList(indexes));
	}

	/**
	 * Convenience method to potentially aggregate contiguous rows in a list
	 * from the integers contained in <I>indexes</I> into a set of contiguous
	 * rows whose index refers to a position in the underlying table model, then
	 * call fireTableRowsInserted for each component block of such segments. The
	 * list <b>will</b> be mutated as a result of the call.
	 * 
	 * @param indexes
	 *            List of inserted rows in the table model
	 * @return <code>true</code> if the last event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 */
	public boolean fireTableRowsInserted(List<Integer> indexes) {
		if ((indexes == null) || (indexes.size() == 0)) {
			return true;
		}

		// Sorts ascending in place; for the array overload this reorders the caller's array. For
		// example, [4, 2, 3, 9] fires 2..4 and then 9..9. Only the last block's result is
		// returned.
		Collections.sort(indexes);

		int firstContigRow = indexes.get(0);
		int lastContigRow = indexes.get(0);

		int rowsAffected = 0;
		for (int i = 1; i < indexes.size(); ++i) {
			int row = indexes.get(i);
			if (row != (lastContigRow + 1)) {
				rowsAffected += (lastContigRow - firstContigRow) + 1;
				this.fireTableRowsInserted(firstContigRow,
						lastContigRow);
				firstContigRow = lastContigRow = row;
			} else {
				lastContigRow = row;
			}
		}

		rowsAffected += (lastContigRow - firstContigRow) + 1;
		boolean result = this.fireTableRowsInserted(firstContigRow, lastContigRow);
		if (rowsAffected != indexes.size()) {

			throw new RuntimeException(
					"AbstractTableModel did not fire the right number of inserts "
							+ rowsAffected + " vs " + indexes.size());
		}

		return result;
	}

	/**
	 * Convenience method to potentially aggregate contiguous rows in a list
	 * from the integers contained in <I>indexes</I> into a set of contiguous
	 * rows whose index refers to a position in the underlying table model, then
	 * call fireTableRowsDeleted for each component block of such segments. The
	 * array is wrapped into a {@link java.util.List} and <b>will</b> be sorted
	 * as a result of the call.
	 * 
	 * @param indexes
	 *            Array of deleted row indices
	 * @return <code>true</code> if the event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 * 
	 * @see #fireTableChanged
	 */
	public boolean fireTableRowsDeleted(Integer[] indexes) {
		return this.fireTableRowsDeleted(Arrays.asList(indexes));
	}

	/**
	 * Convenience method to potentially aggregate contiguous rows in a list
	 * from the integers contained in <I>indexes</I> into a set of contiguous
	 * rows whose index refers to a position in the underlying table model, then
	 * call fireTableRowsDeleted for each component block of such segments. The
	 * list <b>will</b> be mutated as a result of the call.
	 * 
	 * @param indexes
	 *            A list of deleted row indices
	 * @return <code>true</code> if the last event was delivered successfully,
	 *         <code>false</code> if a lock could not be acquired or
	 *         <code>InterruptedException</code> was thrown while firing the
	 *         event.
	 * 
	 * @see #fireTableChanged
	 */
	public boolean fireTableRowsDeleted(List<Integer> indexes) {
		if ((indexes == null) || (indexes.size() == 0)) {
			return true;
		}

		// Blocks are fired from the highest rows down, so an earlier delete never shifts the
		// indexes of a block still to be fired. For example, [2, 3, 4, 9] fires 9..9 and then
		// 2..4.
		Collections.sort(indexes);

		// Here firstContigRow is the upper end of the block and lastContigRow the lower end.
		int firstContigRow = indexes.get(indexes.size() - 1);
		int lastContigRow = indexes.get(indexes.size() - 1);

		int rowsAffected = 0;
		for (int i = indexes.size() - 2; i >= 0; --i) {
			int row = indexes.get(i);
			if (row != (lastContigRow - 1)) {
				rowsAffected += (firstContigRow - lastContigRow) + 1;
				this.fireTableRowsDeleted(lastContigRow,
						firstContigRow);
				firstContigRow = lastContigRow = row;
			} else {
				lastContigRow = row;
			}
		}

		rowsAffected += (firstContigRow - lastContigRow) + 1;
		boolean result = this.fireTableRowsDeleted(lastContigRow, firstContigRow);

		if (rowsAffected != indexes.size()) {

			throw new RuntimeException(
					"AbstractTableModel did not fire the right number of deletes "
							+ rowsAffected + " vs " + indexes.size());
		}
		return result;
	}

	public void dumpContents() {
		for (int i = 0; i < this.getRowCount(); ++i) {
			for (int j = 0; j < this.getColumnCount(); ++j) {
				System.err.print(this.getValueAt(i, j));
				System.err.print("\t");
			}
			System.err.println();
		}
	}

	public String toString() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Returns index of the specified column name
	 * 
	 * @param column
	 *            Name of the column to look up
	 * @return -1 if not found
	 */
	public int indexOfColumn(String column) {
		// Exact, case-sensitive match. With duplicate names the lowest index wins.
		for (int i = 0; i < getColumnCount(); i++) {
			if (getColumnName(i).equals(column)) {
				return i;
			}
		}
		return -1;
	}
}

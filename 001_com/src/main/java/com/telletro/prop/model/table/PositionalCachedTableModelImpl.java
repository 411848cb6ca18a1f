package com.telletro.prop.model.table;

import com.telletro.prop.rmi.CompressedObject;
import com.telletro.prop.time.GlobalTimer;
import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Provides a local cache of {@link javax.swing.table.TableModel} data and applies cell updates
 * to it in a background thread, reporting inbound and outbound update rates periodically.
 *
 */
public class PositionalCachedTableModelImpl
		extends XAbstractTableModel
		implements PositionalCachedTableModel, Runnable {

	/**
	 * Class to handle reporting cache transmission rates
	 *
	 */
	private static class PositionalCacheEventImpl implements PositionalCacheEvent {

		private final int inboundRate;
		private final int outboundRate;
		private final int waitingEvents;

		public PositionalCacheEventImpl(int inboundRate, int outboundRate, int waitingEvents) {
			this.inboundRate = inboundRate;
			this.outboundRate = outboundRate;
			this.waitingEvents = waitingEvents;
		}

		public int getInboundRate() {
			return inboundRate;
		}

		public int getOutboundRate() {
			return outboundRate;
		}

		public int getWaitingEvents() {
			return waitingEvents;
		}

	}

	private static final class Point {

		private int x;
		private int y;

		public Point() {
		}

		public void init(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public boolean equals(Object obj) {
			if (((Point) obj).x == x && ((Point) obj).y == y) {
				return true;
			} else {
				return false;
			}
		}

		public int hashCode() {
			// Masks each coordinate to 16 bits, adds, then shifts: (2,3) gives 5 << 4 = 80. (3,2)
			// gives the same hash, and equals tells them apart.
			return ((x & 0xFFFF) + (y & 0xFFFF)) << 4;
		}
	}

	/**
	 * Equality and hash come from the cell position only, so the updates set holds at most one
	 * pending value per cell.
	 */
	private static final class Update {

		private Point p = new Point();
		private Object v = null;

		/**
		 * Links spare instances in the freeUpdates pool; unused while an update is queued.
		 */
		public Update next;

		public Update(int x, int y, Object v) {
			p.init(x, y);
			this.v = v;
		}

		public void init(int x, int y, Object value) {
			p.init(x, y);
			this.v = value;
		}

		public int hashCode() {
			return p.hashCode();
		}

		public boolean equals(Object obj) {
			return p.equals(((Update) obj).p);
		}

		public Point getPoint() {
			return p;
		}

		public Object getValue() {
			return v;

		}

	}

	/**
	 * Stored and returned only; no cache logic reads it.
	 */
	private long maxLatency = 10000;

	public long getMaxLatency() {
		return maxLatency;
	}

	public void setMaxLatency(long latency) {
		this.maxLatency = latency;
	}

	/**
	 * Cache of rows
	 */
	private final List<Object[]> rows = new ArrayList<Object[]>();

	/**
	 * Cache of prior versions of rows
	 */
	private final List<Object[]> oldRows = new ArrayList<Object[]>();

	/**
	 * Set of updates to rows that we can iterate over in a background thread
	 */
	private final Set<Update> updates = new HashSet<Update>();

	/**
	 * Number of columns
	 */
	private int columnCount = 0;

	/**
	 * Names of columns
	 */
	private String[] columnNames = new String[0];

	private RenderableTableModel.ColumnType[] renderingHints = new RenderableTableModel.ColumnType[0];

	/**
	 * Types of columns
	 */
	private Class<?>[] columnClasses = new Class<?>[0];

	/**
	 * Time of last rate check
	 */
	private long lastRateCheck = 0;
	private int countInbound = 0;
	private int countOutbound = 0;

	/**
	 * Linked list of spare objects for reuse
	 */
	private Update freeUpdates = null;

	/**
	 * Creates a new update from available resources
	 */
	private synchronized Update newUpdate(int x, int y, Object value) {
		if (freeUpdates == null) {
			return new Update(x, y, value);
		} else {
			Update u = freeUpdates;
			freeUpdates = freeUpdates.next;
			u.init(x, y, value);
			return u;
		}
	}

	/**
	 * Returns an update for reuse
	 */
	private synchronized void freeUpdate(Update u) {
		u.next = freeUpdates;
		freeUpdates = u;
	}

	/**
	 * Thread used to perform updates
	 */
	private final Thread thread;

	/**
	 * Create and start a thread and bind it to a {@link TableModel}
	 * @param model {@link TableModel} to bind to
	 * @param summaryRow Whether to calculate and show a summary row
	 */
	public PositionalCachedTableModelImpl(TableModel model, boolean summaryRow) {
		super(null, summaryRow);

		// Create a new thread
		thread = new Thread(this, "PositionalCache");
		// Runs just below normal priority and as a daemon, so it never keeps the JVM alive.
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.setDaemon(true);
		thread.start();

		// Bind to the model
		setModel(model);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public RenderableTableModel.ColumnType getRenderingHint(int columnIndex) {
		return renderingHints[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	private enum State {
		Ready, Clearing, Mutating, DataRate, Canceling
	};

	private State state = State.Ready;

	/**
	 * Rebuilds the whole cache from the model. Pending updates are dropped, because they refer to
	 * the old layout.
	 */
	private void init() {
		synchronized (this) {
			while (!State.Ready.equals(state)) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Mutating keeps the worker thread and the rate task out while rows are rebuilt
			// outside the monitor.
			state = State.Mutating;
			updates.clear();
		}
		rows.clear();
		oldRows.clear();
		TableModel model = getModel();
		if (model != null) {
			columnCount = model.getColumnCount();
			int rc = model.getRowCount();
			if (!(model instanceof RowOrientedTableModel)) {
				for (int i = 0; i < rc; i++) {
					Object[] row = new Object[columnCount];
					for (int j = 0; j < columnCount; j++) {
						row[j] = model.getValueAt(i, j);
					}
					rows.add(row);
					// Each cached row has a matching previous-value row that starts all null.
					oldRows.add(new Object[columnCount]);
				}
				columnClasses = new Class<?>[columnCount];
				columnNames = new String[columnCount];
				renderingHints = new RenderableTableModel.ColumnType[columnCount];
				for (int i = 0; i < columnCount; i++) {
					columnClasses[i] = model.getColumnClass(i);
					columnNames[i] = model.getColumnName(i);
					renderingHints[i] = model instanceof RenderableTableModel ? ((RenderableTableModel) model)
						.getRenderingHint(i) : null;
				}
			} else {
				if (rc > 0) {
					// Row-oriented models hand over every row, 0 to rc - 1, in one compressed call
					// rather than one call per cell.
					CompressedObject<Object[][]> cdata = ((RowOrientedTableModel) model)
						.getCompressedValuesAt(0, rc - 1);
					Object[][] data = cdata.getPayload();
					for (int i = 0; i < rc; i++) {
						Object[] row = new Object[columnCount];
						for (int j = 0; j < columnCount; j++) {
							row[j] = data[i][j];
						}
						rows.add(row);
						oldRows.add(new Object[columnCount]);
					}
				}
				columnClasses = ((RowOrientedTableModel) model).getColumnClasses();
				columnNames = ((RowOrientedTableModel) model).getColumnNames();
				renderingHints = ((RowOrientedTableModel) model).getRenderingHints();
			}
		} else {
			columnCount = 0;
			columnNames = new String[0];
			columnClasses = new Class<?>[0];
			renderingHints = new RenderableTableModel.ColumnType[0];
		}
		synchronized (this) {
			state = State.Ready;
			notifyAll();
		}
	}

	@Override
	protected boolean isLockContentionCritical() {
		return false;
	}

	private void insert(int start, int end) {

		// Reconcile pending updates against the model
		Update[] remainingUpdates = new Update[0];
		int count;
		synchronized (this) {
			while (!State.Ready.equals(state)) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			state = State.Mutating;
			// Pending updates are applied first, because inserting rows shifts the row indices
			// they refer to.
			count = updates.size();
			remainingUpdates = updates.toArray(remainingUpdates);
			updates.clear();
		}

		fireUpdates(remainingUpdates, count);

		TableModel model = getModel();
		int cc = getColumnCount();

		for (int i = start; i <= end; i++) {
			// Each add at start pushes earlier blanks down, so rows start..end become end - start
			// + 1 blank rows.
			rows.add(start, new Object[cc]);
			oldRows.add(start, new Object[cc]);
		}

		for (int i = start; i <= end; i++) {
			Object[] row = rows.get(i);
			for (int j = 0; j < cc; j++) {
				row[j] = model.getValueAt(i, j);
			}
		}

		synchronized (this) {
			state = State.Ready;
			notifyAll();
		}
	}

	private void delete(int start, int end) {

		// Reconcile pending updates against the model
		Update[] remainingUpdates = new Update[0];
		int count;
		synchronized (this) {
			while (!State.Ready.equals(state)) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			state = State.Mutating;
			count = updates.size();
			remainingUpdates = updates.toArray(remainingUpdates);
			updates.clear();
		}

		fireUpdates(remainingUpdates, count);

		for (int i = start; i <= end; i++) {
			// Removing at start end - start + 1 times removes exactly rows start..end.
			rows.remove(start);
			oldRows.remove(start);
		}

		synchronized (this) {
			state = State.Ready;
			notifyAll();
		}

	}

	private synchronized void update(int start, int end, int column, Object extra) {
		// Uses the event's extra value directly only for a single cell of a row-oriented model
		// with a non-null extra. Otherwise it reads from the model, and column -1 means every
		// column.
		if (!(start == end) || column == -1 || !(getModel() instanceof RowOrientedTableModel) || extra == null) {
			TableModel model = getModel();
			if (model == null) {
				return;
			}
			int cc = getColumnCount();
			for (int i = start; i <= end; i++) {
				if (column == -1) {
					// Get the new values of each column
					for (int j = 0; j < cc; j++) {
						Update u = newUpdate(i, j, model.getValueAt(i, j));
						countInbound++;
						// HashSet.add keeps an existing equal element, so the old entry is removed
						// first and the newest value wins.
						updates.remove(u);
						updates.add(u);
					}
				} else {
					// Get the new value of the updated column
					Update u = newUpdate(i, column, model.getValueAt(i, column));
					countInbound++;
					updates.remove(u);
					updates.add(u);
				}
			}
		} else {
			// We assume a single cell referenced by column, and extra has the value
			Update u = newUpdate(start, column, extra);
			countInbound++;
			updates.remove(u);
			updates.add(u);
		}
		// Wakes the worker thread, which waits for a non-empty updates set.
		notifyAll();
	}

	private TimerTask dataRateTask = null;

	@Override
	protected void modelSet(TableModel model, boolean structChanged) {
		// Start the data rate task if it's not already initialized
		if (model != null && dataRateTask == null) {
			dataRateTask = new TimerTask() {
				@Override
				public void run(Timer timer) {
					synchronized (PositionalCachedTableModelImpl.this) {
						while (!State.Ready.equals(state)) {
							try {
								PositionalCachedTableModelImpl.this.wait();
							} catch (InterruptedException e) {
							}
						}
						state = State.DataRate;
					}
					long now = System.currentTimeMillis();
					// Example: 600 inbound updates over 3 seconds gives an inbound rate of 200.
					// The first run only records the time, because lastRateCheck is still 0.
					double interveningSeconds = (now - lastRateCheck) / (double) 1000;
					if (lastRateCheck > 0 && interveningSeconds > 0) {
						int waiting = updates.size();
						int inboundRate = (int) (countInbound / interveningSeconds);
						countInbound = 0;
						int outboundRate = (int) (countOutbound / interveningSeconds);
						countOutbound = 0;
						fireExtraEvent(new PositionalCacheEventImpl(inboundRate, outboundRate, waiting));
					}
					lastRateCheck = now;
					synchronized (PositionalCachedTableModelImpl.this) {
						state = State.Ready;
						PositionalCachedTableModelImpl.this.notifyAll();
					}
				}
			};
			GlobalTimer.getInstance().schedule(dataRateTask, 5000, 3000);
		}

		// If the model is discarded, then shutdown the data rate checker
		if (model == null && dataRateTask != null) {
			dataRateTask.cancel();
			dataRateTask = null;
		}

		// Ask for a local copy of all the data
		if (structChanged) {
			init();
		}
	}

	/**
	 * Takes complete control over updates against {@link javax.swing.table.TableModel}
	 */
	@Override
	protected TableModelEvent preTableChanged(TableModelEvent e) {

		// A row of -1 or a last row of Integer.MAX_VALUE marks a header or whole-table change,
		// which rebuilds the cache.
		if (e.getFirstRow() != -1 && e.getLastRow() != -1 && e.getLastRow() != Integer.MAX_VALUE) {
			switch (e.getType()) {
				case TableModelEvent.INSERT:
					insert(e.getFirstRow(), e.getLastRow());
					return super.preTableChanged(e);
				case TableModelEvent.DELETE:
					delete(e.getFirstRow(), e.getLastRow());
					return super.preTableChanged(e);
				case TableModelEvent.UPDATE:
					update(e.getFirstRow(), e.getLastRow(), e.getColumn(), e instanceof XTableModelEvent ? ((XTableModelEvent) e)
						.getExtra() : null);
					// Returns null so this event is consumed here. Listeners are told per cell
					// later, from the worker thread, in fireUpdates.
					return null;
				case -2:
					if (e instanceof PositionalCacheEvent) {
						return null;
					}
				// A type -2 event that is not a PositionalCacheEvent falls through to here.
				default:
					return super.preTableChanged(e);
			}
		} else {
			init();
			return super.preTableChanged(e);
		}
	}

	/**
	 * @param _updates pending updates to apply to the cache
	 * @param count number of leading entries of _updates to process
	 * @return The number of updates handled before the listeners refused one
	 */
	private int fireUpdates(Update[] _updates, int count) {
		int doneCount = 0;
		Update u;
		for (int i = 0; i < count; i++) {
			u = _updates[i];
			// Null entries and cells that no longer exist after a delete or a column change count
			// as handled.
			if (u == null) {
				doneCount++;
			} else if (u.getPoint().getX() >= getRowCount()) {
				// So we can't rely on the table model finishing any more
				// updates
				doneCount++;
				// The cell no longer exists in the table; discard the update
				freeUpdate(u);
			} else if (u.getPoint().getY() >= getColumnCount()) {
				// So we can't rely on the table model finishing any more
				// updates
				doneCount++;
				// The cell no longer exists in the table; discard the update
				freeUpdate(u);
			} else if (u.getValue() != null
				&& u.getValue().equals(rows.get(u.getPoint().getX())[u.getPoint().getY()])) {

				// Skip events that don't really do anything.
				doneCount++;
			} else {

				// Save the old value
				Object undoValue = oldRows.get(u.getPoint().getX())[u.getPoint().getY()];

				// Update the old values and the current values
				oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = rows.get(u.getPoint().getX())[u
					.getPoint()
					.getY()];
				// The displaced value moves into oldRows, so getLastValueAt returns the value
				// before this update.
				rows.get(u.getPoint().getX())[u.getPoint().getY()] = u.getValue();

				// Tell the listeners
				if (!fireTableRowsUpdated(u.getPoint().getX(), u.getPoint().getX(), u.getPoint().getY())) {

					// Undo value change
					rows.get(u.getPoint().getX())[u.getPoint().getY()] = oldRows
						.get(u.getPoint().getX())[u.getPoint().getY()];
					oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = undoValue;

					// The update was not delivered; queue it again
					synchronized (this) {
						// Requeued under the monitor. The set keeps one entry per cell, so the
						// caller adding it again does not duplicate it.
						updates.add(u);
						notifyAll();
					}

					// Give up and come back later
					return doneCount;
				} else {

					// Free up the event
					freeUpdate(u);

					// We sent an update to a table
					countOutbound++;

					// Next update please!
					doneCount++;
				}
			}
		}
		return doneCount;
	}

	private Update[] _updates = new Update[0];

	@Override
	public void run() {
		while (true) {

			// Reconcile pending updates against the model
			int count = 0;
			boolean locked;
			synchronized (this) {

				// Wait for an update
				while (updates.isEmpty() || !State.Ready.equals(state)) {
					try {
						wait();
					} catch (InterruptedException e1) {
					}
				}
				state = State.Clearing;
				count = updates.size();
				// Reuses the _updates array when it is big enough. Entries past count may be
				// stale, so only count entries are read.
				_updates = updates.toArray(_updates);
				updates.clear();
				locked = false;
			}

			try {

				// Updates are pushed back rather than blocking when the lock is busy.
				if (getLock().tryLock()) {
					locked = true;

					// Apply the updates while holding the lock
					int updatedCount = fireUpdates(_updates, count);
					synchronized (this) {
						if (updatedCount < count) {
							// Everything from the refused update onward goes back on the queue for
							// the next pass.
							for (int i = updatedCount; i < count; i++) {
								updates.add(_updates[i]);
							}
						}

						state = State.Ready;
						notifyAll();
					}
				} else {

					// Push the updates back onto the pending updates list
					synchronized (this) {
						updates.addAll(Arrays.asList(_updates).subList(0, count));
						state = State.Ready;
						notifyAll();
					}
				}
			} finally {
				// Unlocks only when tryLock succeeded.
				if (locked) {
					getLock().unlock();
				}
			}
		}
	}

	@Override
	public Object getLastValueAt(int rowIndex, int columnIndex) {
		return oldRows.get(rowIndex)[columnIndex];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return rows.get(rowIndex)[columnIndex];
	}

	@Override
	public boolean getNoBatch() {
		return true;
	}

	@Override
	public void setNoBatch(boolean noBatch) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Thread getThread() {
		return thread;
	}

	@Override
	public void suspend() {
		// No-Op
	}

	@Override
	public void resume() {
		// No-Op
	}
}

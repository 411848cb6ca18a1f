/*
 * Keeps a row-by-row copy of a source table model and passes cell changes on to listeners from a
 * background daemon thread. Update events from the source become pooled Update objects in a set
 * keyed by cell position, so a newer value for a cell replaces the queued one. Insert, delete and
 * whole-table events change the copy directly instead. A shared state field, guarded by this
 * object's monitor with wait and notifyAll, lets only one of the worker thread, a structural
 * change or the rate task work on the rows at a time. Each applied cell keeps its previous value
 * in oldRows, and a timer task reports inbound and outbound rates.
 */
package com.altemex.util.model.table;

import com.altemex.util.rmi.CompressedObject;
import com.altemex.util.time.GlobalTimer;
import com.altemex.util.time.Timer;
import com.altemex.util.time.TimerTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Is its own worker: the thread started in the constructor runs the run method below.
 */
public class PositionalCachedTableModelImpl extends XAbstractTableModel implements PositionalCachedTableModel, Runnable {
	private enum State {
		Ready, Clearing, Mutating, DataRate, Canceling
	}

	/**
	 * Current cell values, one Object[] per row, read by getValueAt and written only while the
	 * state is Mutating or Clearing.
	 */
	private final List<Object[]> rows = new ArrayList<Object[]>();
	/**
	 * Parallel to rows, with the same size and row order; holds each cell's value from before its
	 * last applied update, or null if the cell was never changed after the row was copied.
	 */
	private final List<Object[]> oldRows = new ArrayList<Object[]>();
	/**
	 * Pending cell changes; since Update equality is by position only, there is at most one
	 * pending value per cell.
	 */
	private final Set<Update> updates = new HashSet<Update>();

	private int columnCount = 0;

	private String[] columnNames = new String[0];
	private ColumnType[] renderingHints = new ColumnType[0];
	private Class<?>[] columnClasses = new Class[0];

	private long lastRateCheck = 0L;
	/**
	 * countInbound grows once per queued update and countOutbound once per update a listener
	 * accepted; the rate task resets both.
	 */
	private int countInbound = 0;
	private int countOutbound = 0;

	private long maxLatency = 10000;

	@Override
	public long getMaxLatency() {
		return maxLatency;
	}

	@Override
	public void setMaxLatency(long latency) {
		this.maxLatency = latency;
	}

	private static class PositionalCacheEventImpl implements PositionalCacheEvent {
		private final int inboundRate;
		private final int outboundRate;
		private final int waitingEvents;

		public PositionalCacheEventImpl(int inboundRate, int outboundRate, int waitingEvents) {
			this.inboundRate = inboundRate;
			this.outboundRate = outboundRate;
			this.waitingEvents = waitingEvents;
		}

		@Override
		public int getInboundRate() {
			return this.inboundRate;
		}

		@Override
		public int getOutboundRate() {
			return this.outboundRate;
		}

		@Override
		public int getWaitingEvents() {
			return this.waitingEvents;
		}
	}

	/**
	 * Head of a singly linked free list of Update objects, chained through Update.next.
	 */
	private Update freeUpdates = null;
	private final Thread thread;

	/**
	 * Pops the head of the free list and reinitialises it, or allocates a new Update when the list
	 * is empty.
	 */
	private synchronized Update newUpdate(final int x, final int y, final Object value) {
		if (this.freeUpdates == null) {
			return new Update(x, y, value);
		}

		final Update u = this.freeUpdates;
		this.freeUpdates = this.freeUpdates.next;

		u.init(x, y, value);
		return u;
	}

	/**
	 * Pushes u onto the free list; u must not stay queued afterwards, because the next newUpdate
	 * may hand it out again.
	 */
	private synchronized void freeUpdate(final Update u) {
		u.next = this.freeUpdates;
		this.freeUpdates = u;
	}

	private static final class Point {
		private int x;
		private int y;

		public Point() {
		}

		public void init(final int x, final int y) {
			this.x = x;
			this.y = y;
		}

		public Point(final int x, final int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return this.x;
		}

		public int getY() {
			return this.y;
		}

		@Override
		public boolean equals(final Object obj) {
			if (((Point) obj).x == this.x && ((Point) obj).y == this.y) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Sums the low 16 bits of row and column, so cells share hashes; for example (3,5) and
			// (5,3) both give 128, and equals tells them apart.
			return ((this.x & 0xFFFF) + (this.y & 0xFFFF)) << 4;
		}

	}

	/**
	 * A queued cell change whose hash and equality use only the position, so a set remove followed
	 * by add swaps in the newer value.
	 */
	private static final class Update {
		private Point p = new Point();
		private Object v = null;
		public Update next;

		public Update(final int x, final int y, final Object v) {
			this.p.init(x, y);
			this.v = v;
		}

		public void init(final int x, final int y, final Object value) {
			this.p.init(x, y);
			this.v = value;
		}

		@Override
		public int hashCode() {
			return this.p.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			return this.p.equals(((Update) obj).p);
		}

		public Point getPoint() {
			return this.p;
		}

		public Object getValue() {
			return this.v;
		}
	}

	/**
	 * The worker starts before setModel builds the first copy, but it only wakes for non-empty
	 * updates in state Ready.
	 */
	public PositionalCachedTableModelImpl(final javax.swing.table.TableModel model, final boolean summaryRow) {
		super(null, summaryRow);
		this.thread = new Thread(this, "PositionalCache");
		this.thread.setPriority(Thread.NORM_PRIORITY - 1);
		this.thread.setDaemon(true);
		this.thread.start();
		this.setModel(model);
	}

	@Override
	public int getRowCount() {
		return this.rows.size();
	}

	@Override
	public ColumnType getRenderingHint(final int columnIndex) {
		return this.renderingHints[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return this.columnClasses[columnIndex];
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return this.columnNames[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return this.columnCount;
	}

	private State state = State.Ready;

	/**
	 * Rebuilds the whole copy: waits for Ready, claims Mutating, copies every cell and the column
	 * metadata, then releases. A RowOrientedTableModel is read with one compressed bulk fetch and
	 * supplies metadata as arrays; any other model is read cell by cell. A null model leaves zero
	 * columns and no rows.
	 */
	private void init() {
		synchronized (this) {
			while (!State.Ready.equals(this.state)) {
				try {
					this.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Claiming Mutating before leaving the monitor keeps the worker and the rate task
			// waiting while rows are rebuilt outside the lock.
			this.state = State.Mutating;
			// Pending updates are dropped because their positions refer to the layout being
			// replaced.
			this.updates.clear();
		}

		this.rows.clear();
		this.oldRows.clear();

		final TableModel model = this.getModel();

		if (model != null) {
			this.columnCount = model.getColumnCount();

			final int rc = model.getRowCount();

			if (!(model instanceof RowOrientedTableModel)) {
				for (int i = 0; i < rc; i++) {
					final Object[] row = new Object[this.columnCount];

					for (int j = 0; j < this.columnCount; j++) {
						row[j] = model.getValueAt(i, j);
					}
					this.rows.add(row);
					// An empty row is added to oldRows for each copied row, so both lists keep the
					// same indices.
					this.oldRows.add(new Object[this.columnCount]);
				}
				this.columnClasses = new Class[this.columnCount];
				this.columnNames = new String[this.columnCount];
				this.renderingHints = new ColumnType[this.columnCount];
				for (int i = 0; i < this.columnCount; i++) {
					this.columnClasses[i] = model.getColumnClass(i);
					this.columnNames[i] = model.getColumnName(i);
					this.renderingHints[i] = (model instanceof RenderableTableModel ? ((RenderableTableModel) model).getRenderingHint(i) : null);
				}
			} else {

				// Skips the bulk fetch for an empty model, where the last index rc - 1 would be
				// -1.
				if (rc > 0) {
					final CompressedObject<Object[][]> cdata = ((RowOrientedTableModel) model).getCompressedValuesAt(0, rc - 1);
					final Object[][] data = cdata.getPayload();
					for (int i = 0; i < rc; i++) {
						final Object[] row = new Object[this.columnCount];

						for (int j = 0; j < this.columnCount; j++) {
							row[j] = data[i][j];
						}
						this.rows.add(row);
						this.oldRows.add(new Object[this.columnCount]);
					}
				}

				this.columnClasses = ((RowOrientedTableModel) model).getColumnClasses();
				this.columnNames = ((RowOrientedTableModel) model).getColumnNames();
				this.renderingHints = ((RowOrientedTableModel) model).getRenderingHints();
			}
		} else {
			this.columnCount = 0;
			this.columnNames = new String[0];
			this.columnClasses = new Class[0];
			this.renderingHints = new ColumnType[0];
		}

		synchronized (this) {
			this.state = State.Ready;
			this.notifyAll();
		}

	}

	@Override
	protected boolean isLockContentionCritical() {
		return false;
	}

	/**
	 * First flushes pending updates through fireUpdates while row indices still match the old
	 * layout, and requeues those it did not finish. It then inserts end - start + 1 blank rows at
	 * start and fills them from the model. Example: start 2 and end 4 insert three rows, and the
	 * old row 2 moves to index 5.
	 */
	private void insert(final int start, final int end) {
		Update[] remainingUpdates = new Update[0];
		int count;
		synchronized (this) {
			while (!State.Ready.equals(this.state)) {
				try {
					this.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.state = State.Mutating;
			count = this.updates.size();
			remainingUpdates = this.updates.toArray(remainingUpdates);
			this.updates.clear();
		}

		final int done = this.fireUpdates(remainingUpdates, count);

		synchronized (this) {
			for (int i = done; i < count; i++) {
				this.updates.add(remainingUpdates[i]);
			}
		}

		final TableModel model = this.getModel();

		final int cc = this.getColumnCount();

		// Every pass inserts at the same index start, so the blank rows pile up in front of the
		// old row start.
		for (int i = start; i <= end; i++) {
			this.rows.add(start, new Object[cc]);
			this.oldRows.add(start, new Object[cc]);
		}

		for (int i = start; i <= end; i++) {
			final Object[] row = this.rows.get(i);

			for (int j = 0; j < cc; j++) {
				row[j] = model.getValueAt(i, j);
			}
		}

		synchronized (this) {
			this.state = State.Ready;
			this.notifyAll();
		}
	}

	/**
	 * Flushes pending updates the same way as insert, then removes end - start + 1 rows from both
	 * lists. Removing at the fixed index start each pass works because each removal shifts the
	 * next row down into place.
	 */
	private void delete(final int start, final int end) {
		Update[] remainingUpdates = new Update[0];
		int count;
		synchronized (this) {
			while (!State.Ready.equals(this.state)) {
				try {
					this.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.state = State.Mutating;
			count = this.updates.size();
			remainingUpdates = this.updates.toArray(remainingUpdates);
			this.updates.clear();
		}

		final int done = this.fireUpdates(remainingUpdates, count);

		synchronized (this) {
			for (int i = done; i < count; i++) {
				this.updates.add(remainingUpdates[i]);
			}
		}

		for (int i = start; i <= end; i++) {
			this.rows.remove(start);
			this.oldRows.remove(start);
		}

		synchronized (this) {
			this.state = State.Ready;
			this.notifyAll();
		}
	}

	/**
	 * Queues cell changes without touching rows. A single-cell event from a RowOrientedTableModel
	 * that carries an extra value queues that value as it is. Otherwise each affected cell is read
	 * from the model now, covering all columns when column is -1. Calling remove before add
	 * matters because HashSet.add keeps an existing equal element and would drop the newer value.
	 * notifyAll wakes the worker.
	 */
	private synchronized void update(final int start, final int end, final int column, final Object extra) {
		if (start == end && column != -1 && this.getModel() instanceof RowOrientedTableModel && extra != null) {
			final Update u = this.newUpdate(start, column, extra);
			this.countInbound++;
			this.updates.remove(u);
			this.updates.add(u);
		} else {
			final TableModel model = this.getModel();

			// With no model, nothing is queued and no thread is woken.
			if (model == null) {
				return;
			}

			final int cc = this.getColumnCount();

			for (int i = start; i <= end; i++) {
				if (column == -1) {
					for (int j = 0; j < cc; j++) {
						final Update u = this.newUpdate(i, j, model.getValueAt(i, j));
						this.countInbound++;
						this.updates.remove(u);
						this.updates.add(u);
					}
				} else {
					final Update u = this.newUpdate(i, column, model.getValueAt(i, column));
					this.countInbound++;
					this.updates.remove(u);
					this.updates.add(u);
				}
			}
		}

		this.notifyAll();
	}

	/**
	 * Rate reporting task, created when a model is first set and cancelled when the model becomes
	 * null.
	 */
	private TimerTask dataRateTask = null;

	@Override
	protected void modelSet(final TableModel model, final boolean structChanged) {

		if (model != null && this.dataRateTask == null) {
			this.dataRateTask = new TimerTask() {
				@Override
				public void run(final Timer timer) {
					// Waits for Ready and claims DataRate, which holds off the worker and
					// structural changes while the counters are read.
					synchronized (PositionalCachedTableModelImpl.this) {
						while (!State.Ready.equals(state)) {
							try {
								PositionalCachedTableModelImpl.this.wait();
							} catch (final InterruptedException e) {
							}
						}
						state = State.DataRate;
					}

					final long now = System.currentTimeMillis();

					final double interveningSeconds = (now - lastRateCheck) / 1000.0;

					// The first run only records the time. Later runs divide the counts by the
					// elapsed seconds; for example, 600 inbound updates over 3.0 s report 200.
					if (lastRateCheck > 0 && interveningSeconds > 0) {
						final int waiting = updates.size();
						final int inboundRate = (int) (countInbound / interveningSeconds);
						countInbound = 0;
						final int outboundRate = (int) (countOutbound / interveningSeconds);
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
			GlobalTimer.getInstance().schedule(this.dataRateTask, 5000, 3000);
		}

		if (model == null && this.dataRateTask != null) {
			this.dataRateTask.cancel();
			this.dataRateTask = null;
		}

		// Only a structural change rebuilds the copy; other model changes arrive through
		// preTableChanged.
		if (structChanged) {
			this.init();
		}

	}

	/**
	 * A whole-table event (first or last row -1, or last row Integer.MAX_VALUE) triggers a full
	 * rebuild. DELETE and INSERT edit the copy before the event is passed to super. UPDATE is only
	 * queued and returns null instead of the event; listeners learn of the cell change when
	 * fireUpdates applies it.
	 */
	@Override
	protected TableModelEvent preTableChanged(final TableModelEvent e) {
		if (e.getFirstRow() == -1 || e.getLastRow() == -1 || e.getLastRow() == Integer.MAX_VALUE) {
			this.init();
			return super.preTableChanged(e);
		} else {
			switch (e.getType()) {
				case TableModelEvent.DELETE:
					this.delete(e.getFirstRow(), e.getLastRow());
					return super.preTableChanged(e);
				case TableModelEvent.INSERT:
					this.insert(e.getFirstRow(), e.getLastRow());
					return super.preTableChanged(e);
				case TableModelEvent.UPDATE:
					this.update(e.getFirstRow(), e.getLastRow(), e.getColumn(), e instanceof XTableModelEvent ? ((XTableModelEvent) e).getExtra() : null);
					return null;
				// A type -2 event that is not a PositionalCacheEvent falls through to default.
				case -2:
					if (e instanceof PositionalCacheEvent) {
						return null;
					}
				default:
					return super.preTableChanged(e);
			}
		}
	}

	/**
	 * Applies the first count entries in order and returns how many it handled; entries from that
	 * index on are left for the caller to requeue. Null entries count as handled. Updates outside
	 * the current row or column range count as handled but are put back in updates.
	 */
	private int fireUpdates(final Update[] _updates, final int count) {
		int doneCount = 0;

		for (int i = 0; i < count; i++) {
			final Update u = _updates[i];

			if (u == null) {
				doneCount++;
			} else if (u.getPoint().getX() >= this.getRowCount()) {
				doneCount++;

				synchronized (this) {
					this.updates.add(u);
					this.notifyAll();
				}
			} else if (u.getPoint().getY() >= this.getColumnCount()) {
				doneCount++;

				synchronized (this) {
					this.updates.add(u);
					this.notifyAll();
				}
			} else if (u.getValue() != null && u.getValue().equals(this.rows.get(u.getPoint().getX())[u.getPoint().getY()])) {
				doneCount++;

			} else {
				// undoValue lets a rejected notification restore oldRows as well as rows.
				final Object undoValue = this.oldRows.get(u.getPoint().getX())[u.getPoint().getY()];

				this.oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = this.rows.get(u.getPoint().getX())[u.getPoint().getY()];
				this.rows.get(u.getPoint().getX())[u.getPoint().getY()] = u.getValue();

				// If the listeners reject the change, both cells are restored, the update is
				// requeued, and the loop stops without counting it.
				if (!this.fireTableRowsUpdated(u.getPoint().getX(), u.getPoint().getX(), u.getPoint().getY())) {
					this.rows.get(u.getPoint().getX())[u.getPoint().getY()] = this.oldRows.get(u.getPoint().getX())[u.getPoint().getY()];

					this.oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = undoValue;

					synchronized (this) {
						this.updates.add(u);
						this.notifyAll();
					}

					break;
				} else {
					// Only an update that listeners accepted goes back to the pool and counts as
					// outbound.
					this.freeUpdate(u);
					this.countOutbound++;
					doneCount++;
				}
			}
		}
		return doneCount;
	}

	/**
	 * Reusable buffer for the worker: toArray fills it when it is large enough and allocates a
	 * larger one otherwise.
	 */
	private Update[] _updates = new Update[0];

	@Override
	public void run() {
		while (true) {
			int count = 0;
			boolean locked = false;

			synchronized (this) {
				while (this.updates.isEmpty() || !State.Ready.equals(this.state)) {
					try {
						this.wait();
					} catch (final InterruptedException e) {
					}
				}
				this.state = State.Clearing;
				count = this.updates.size();
				this._updates = this.updates.toArray(this._updates);
				this.updates.clear();
			}

			try {
				if (this.getLock().tryLock()) {
					locked = true;

					final int updatedCount = this.fireUpdates(this._updates, count);

					synchronized (this) {
						if (updatedCount < count) {
							for (int i = updatedCount; i < count; i++) {
								this.updates.add(this._updates[i]);
							}
						}

						this.state = State.Ready;
						this.notifyAll();
					}
				} else { // lock contention
					synchronized (this) {
						this.updates.addAll(Arrays.asList(this._updates).subList(0, count));
						this.state = State.Ready;
						this.notifyAll();
					}
				}
			} finally {
				// Unlocks only if tryLock succeeded, so an exception in fireUpdates cannot release
				// a lock this thread never held.
				if (locked) {
					this.getLock().unlock();
				}
			}
		}
	}

	@Override
	public Object getLastValueAt(final int rowIndex, final int columnIndex) {
		return this.oldRows.get(rowIndex)[columnIndex];
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		return this.rows.get(rowIndex)[columnIndex];
	}

	@Override
	public boolean getNoBatch() {
		return true;
	}

	@Override
	public void setNoBatch(final boolean noBatch) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Thread getThread() {
		return this.thread;
	}

	@Override
	public void suspend() {
	}

	@Override
	public void resume() {
	}
}

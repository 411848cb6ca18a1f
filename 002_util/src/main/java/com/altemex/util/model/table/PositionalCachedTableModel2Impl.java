/*
 * Keeps a local copy of a wrapped TableModel's cells, plus the previous value of each cell, and
 * applies cell changes to that copy on a background daemon thread rather than on the thread that
 * reports them. Update events from the wrapped model become pooled Update records keyed by cell
 * and queued in a set, so a newer value for a cell replaces an older queued one. The loop in run
 * waits for queued updates, moves the state to Clearing, tries the shared lock, and then either
 * fires each change on its own or writes them all and fires column-wide or whole-table events once
 * latency grows. Reloads, inserts and deletes wait for the loop to go idle, fire pending updates
 * first, then reshape rows and oldRows together. suspend and resume park the loop by holding the
 * state at Suspended.
 */
package com.altemex.util.model.table;

import com.altemex.util.Random;
import com.altemex.util.rmi.CompressedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class PositionalCachedTableModel2Impl 
extends XAbstractTableModel 
implements PositionalCachedTableModel, Runnable {
	
	/**
	 * Guarded by stateLock: the background pass, init, insert, delete and suspend each wait for
	 * Ready before taking over, so only one of them touches rows at a time; init also proceeds
	 * from Suspended.
	 */
	private enum State { Ready, Clearing, Mutating, Initializing, Suspended };
	
	/**
	 * Current cached value of each cell, one array per row, in the wrapped model's row order.
	 */
	private final List<Object []> rows = new ArrayList<Object []>(1000);
	/**
	 * Same shape as rows, holding each cell's value before its last applied update; init, insert
	 * and delete keep it parallel with rows.
	 */
	private final List<Object []> oldRows = new ArrayList<Object []>(1000);
	/**
	 * Update equality is by cell only, so at most one pending value per cell; this set is also the
	 * monitor for firstUpdateTime and the wait/notify signal that wakes run.
	 */
	private final Set<Update> updates =
		Collections.synchronizedSet(new HashSet<Update>(50000, 0.25f));
	private int columnCount = 0;
	private String [] columnNames = new String [0];
	private ColumnType [] renderingHints = new ColumnType [0];
	private Class<?> [] columnClasses = new Class<?>[0];
	/**
	 * Per column, the lowest and highest row written during a full-update pass; sized to the
	 * column count by init.
	 */
	private int [] firstRowUpdated, lastRowUpdated;
	/**
	 * When true, run never chooses a full update, so every change is fired cell by cell.
	 */
	private boolean noBatch;
	
	public boolean getNoBatch() {
		return noBatch;
	}
	public void setNoBatch(boolean b) {
		noBatch = b;
	}
	
	/**
	 * In milliseconds; once the oldest queued update is older than this, run writes all pending
	 * values and fires a whole-table change, unless noBatch is set.
	 */
	private long maxLatency = 10000;
	
	public long getMaxLatency() {
		return maxLatency;
	}
	public void setMaxLatency(long l) {
		maxLatency = l;
	}
	
	/**
	 * Guards freeUpdates, a singly linked pool of Update objects chained through next.
	 */
	private final Object freeUpdateLock = new Object();
	private Update freeUpdates = null;
	private final Thread thread;
	
	/**
	 * Reuses the pool head when there is one, resetting its cell, value and timestamp; otherwise
	 * allocates a new Update.
	 */
	private Update newUpdate(int x, int y, Object value) {
		synchronized (freeUpdateLock) {
			if (freeUpdates==null) {
				return new Update(x, y, value);
			}
			Update u = freeUpdates;
			freeUpdates = freeUpdates.next;
			u.init(x, y, value);
			return u;
		}
	}
	/**
	 * Pushes onto the pool head; fireUpdates calls it only after an update has been fired, so the
	 * object must no longer be queued.
	 */
	private void freeUpdate(Update u) {
		synchronized (freeUpdateLock) {
			u.next = freeUpdates;
			freeUpdates = u;
		}
	}
	
	/**
	 * Mutable cell position: x is the row index and y the column index, as fireUpdates uses them.
	 */
	private static final class Point {
		private int x, y;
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
		public int getX() { return x; }
		public int getY() { return y; }
		public boolean equals(Object obj) {
			if (((Point)obj).x==x && ((Point)obj).y==y) return true;
			return false;
		}
		public int hashCode() {
			// Equal points hash equally; for example (3,5) gives (3+5)<<4 = 128, as do (5,3) and
			// (4,4).
			return ((x&0xFFFF)+(y&0xFFFF))<<4;
		}
	}
	/**
	 * A queued cell change with its creation time, which run uses to measure latency; equality by
	 * position lets a newer value replace an older one in updates.
	 */
	private static final class Update   {
		private Point p = new Point();
		private Object v = null;
		public Update next; // linked list link for pool
		private long tm;
		public Update(int x, int y, Object v) {
			this.p.init(x, y);
			this.v = v;
			tm = System.currentTimeMillis();
		}
		public void init(int x, int y, Object value) {
			this.p.init(x, y);
			v = value;
			tm = System.currentTimeMillis();
		}
		public int hashCode() {
			return p.hashCode();
		}
		public boolean equals(Object obj) {
			return p.equals(((Update)obj).p);
		}
		public Point getPoint() {
			return p;
		}
		public Object getValue() {
			return v;
		}
		public long getTime() {
			return tm;
		}
	};
	
	public Thread getThread() {
		return thread;
	}

	/**
	 * The thread starts before setModel, so run is already waiting on updates when the cache is
	 * first filled.
	 */
	public PositionalCachedTableModel2Impl(final TableModel model, final boolean summaryRow) {
		super(null, summaryRow);
		thread = new Thread(this, "PositionalCache");
		thread.setPriority(4);
		thread.setDaemon(true);
		thread.start();
		setModel(model);
	}
	

	
	public int getRowCount() {
		return rows.size();
	}
	
	public ColumnType getRenderingHint(final int columnIndex) {
		return renderingHints[columnIndex];
	}
	
	public Class<?> getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public int getColumnCount() {
		return columnCount;
	}

	private final Object stateLock = new Object();
	private State state = State.Ready;
	private long lastOutput = 0;
	
	/**
	 * Rebuilds the whole cache from the wrapped model, restoring whichever of Ready or Suspended
	 * it found, so a suspended model stays suspended after a reload.
	 */
	private void init() {
		
		Update [] remainingUpdates = new Update[0];
		final State initialState;
		synchronized (stateLock) {
			while ( !State.Ready.equals(state) && 
					!State.Suspended.equals(state)) {
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			initialState = state;
			state = State.Initializing;
		}
		try
		{
			int count;
			// Pending updates are drained and fired against the old rows before those are cleared;
			// any not fired are reported as lost.
			synchronized (updates) {
				count = updates.size();
				remainingUpdates = updates.toArray(remainingUpdates);
				updates.clear();
				firstUpdateTime = 0;
			}

			final int doneCount = fireUpdates(remainingUpdates, count);
			if( doneCount<count) {
				System.err.println("Lost "+(count-doneCount)+" updates firing an init");
			}
			rows.clear();
			oldRows.clear();

			final TableModel model = getModel();
			if(model!=null) {
				columnCount = model.getColumnCount();
				final int rc = model.getRowCount();

				// Used only by run's full-update pass, one slot per column.
				firstRowUpdated = new int[model.getColumnCount()];
				lastRowUpdated = new int[model.getColumnCount()];

				// Plain model: values are read cell by cell, and rendering hints come only from a
				// RenderableTableModel, otherwise null.
				if(! (model instanceof RowOrientedTableModel) ) {
					for(int i=0;i<rc;i++) {
						Object [] row = new Object[columnCount];
						for(int j=0;j<columnCount;j++) {
							row[j] = model.getValueAt(i,j);
						}
						rows.add(row);
						oldRows.add(new Object[columnCount]);
					}
					columnClasses = new Class[columnCount];
					columnNames = new String[columnCount];
					renderingHints = new ColumnType[columnCount];
					for( int i=0;i<columnCount;++i) {
						columnClasses[i] = model.getColumnClass(i);
						columnNames[i] = model.getColumnName(i);
						renderingHints[i] = ( model instanceof RenderableTableModel ?
								((RenderableTableModel) model).getRenderingHint(i) : null );
					}
					// Returning here still runs the finally block, which restores the state.
					return;
				} else {
					// Row-oriented model: all rows 0..rc-1 arrive in one compressed call, and each
					// is copied into a fresh array of columnCount cells.
					if(rc>0) {
						final CompressedObject<Object[][]> cdata = 
							((RowOrientedTableModel)model).getCompressedValuesAt(0, rc-1);
						final Object [][] data = cdata.getPayload();					
						for(int i=0;i<rc;i++) {
							Object [] row = new Object[columnCount];
							for(int j=0;j<columnCount;j++) {
								row[j] = data[i][j];
							}
							rows.add(row);
							oldRows.add(new Object[columnCount]);
						}
					}
					columnClasses = ((RowOrientedTableModel)model).getColumnClasses();
					columnNames = ((RowOrientedTableModel)model).getColumnNames();
					renderingHints = ((RowOrientedTableModel)model).getRenderingHints();
				}
			} else {
				columnCount = 0;
				columnNames = new String[0];
				columnClasses = new Class[0];
				renderingHints = new ColumnType[0];
				firstRowUpdated = new int[0];
				lastRowUpdated = new int[0];
			}
		}
		finally {
			// Runs even if reading the model throws, so threads waiting on stateLock are woken.
			synchronized (stateLock) {
				state = initialState;
				stateLock.notifyAll();
			}
		}
	}
	
	protected boolean isLockContentionCritical() {
		return true;
	}
	
	/**
	 * Inserts rows start..end inclusive; unlike init it waits for Ready only, so it blocks while
	 * suspended.
	 */
	private void insert(final int start, final int end) {
		
		Update [] remainingUpdates = new Update[0];
		synchronized (stateLock) {
			while (!State.Ready.equals(state)) {
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			state = State.Mutating;
		}
		try
		{
			int count;
			synchronized (updates) {
				count = updates.size();
				remainingUpdates = updates.toArray(remainingUpdates);
				updates.clear();
				firstUpdateTime = 0;
			}

			final int doneCount = fireUpdates(remainingUpdates, count);
			if( doneCount<count) {
				System.err.println("Lost "+(count-doneCount)+" updates firing an insert");
			}


			final TableModel model = getModel();
			final int cc = getColumnCount();
			// Each add at index start pushes earlier blanks down: start=2, end=4 adds three blanks
			// that end up at 2..4, which are then filled from the model at the same indices.
			for(int i=start;i<=end;i++) {
				rows.add(start, new Object[cc]);
				oldRows.add(start, new Object[cc]);
			}
			for(int i=start;i<=end;i++) {
				Object [] row = rows.get(i);
				for(int j=0;j<cc;j++) {
					row[j] = model.getValueAt(i, j);
				}
			}
		} finally {
			synchronized (stateLock) {				
				state = State.Ready;
				stateLock.notifyAll();
			}
		}
	}
	
	/**
	 * Pending updates are fired first so their row indexes still refer to the layout before the
	 * removal.
	 */
	private void delete(final int start, final int end) {

		Update [] remainingUpdates = new Update[0];
		synchronized (stateLock) {
			while (!State.Ready.equals(state)) {
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			state = State.Mutating;
		}
		try
		{
			int count;
			synchronized (updates) {
				count = updates.size();
				remainingUpdates = updates.toArray(remainingUpdates);
				updates.clear();
				firstUpdateTime = 0;
			}

			final int doneCount = fireUpdates(remainingUpdates, count);
			if( doneCount<count) {
				System.err.println("Lost "+(count-doneCount)+" updates firing a delete");
			}
			// Removing at start end-start+1 times drops the whole range; for 5..7, three rows are
			// removed, each at index 5.
			for(int i=start;i<=end;i++) {
				rows.remove(start);
				oldRows.remove(start);
			}
		} finally {
			synchronized (stateLock) {				
				state = State.Ready;
				stateLock.notifyAll();
			}
		}
	}
	/**
	 * Creation time of the oldest update queued since the last drain, 0 meaning none; read and
	 * written under the updates monitor.
	 */
	long firstUpdateTime;
	/**
	 * Only a zero firstUpdateTime is set, to the earliest time in the batch. removeAll before
	 * addAll makes the new objects replace queued ones for the same cells, since HashSet.add keeps
	 * an existing equal element.
	 */
	private void addUpdate(final Collection<Update> u, boolean notify) {
		synchronized (updates) {
			if( firstUpdateTime==0 ) {
				for(Update _u : u ) {
					if( firstUpdateTime==0 ) {
						firstUpdateTime = _u.getTime();
					} else {
						firstUpdateTime = Math.min(_u.getTime(), firstUpdateTime);
					}
				}
			}
			updates.removeAll(u);
			updates.addAll(u);
			if( notify ) {
				updates.notify();
			}
		}
	}
	/**
	 * Same replace-then-add rule for one update.
	 */
	private void addUpdate(final Update u, boolean notify) {
		synchronized (updates) {
			if( firstUpdateTime==0 ) {
				firstUpdateTime = u.getTime();
			}
			updates.remove(u);
			updates.add(u);
			if( notify ) {
				updates.notify();
			}
		}
	}
	
	/**
	 * Fast path: a single-cell event from a RowOrientedTableModel or PositionalCachedTableModel
	 * that carries a non-null extra uses extra as the value without reading the model; otherwise
	 * each affected cell is read, and an end of Integer.MAX_VALUE becomes the row count.
	 */
	private void update(final int start, int end, final int column, Object extra) {
		if ( start!=end || column==TableModelEvent.ALL_COLUMNS ||
				!(getModel() instanceof RowOrientedTableModel) &&
				!(getModel() instanceof PositionalCachedTableModel) ||
				extra==null ) {
			final TableModel model = getModel();
			if(model==null)  return;
			final int cc = getColumnCount();
			end = Integer.MAX_VALUE == end ? model.getRowCount() : end;

			for(int i=start;i<=end;i++) {
				if( column==TableModelEvent.ALL_COLUMNS ) {
					for(int j=0;j<cc;j++) {
						final Update u = newUpdate(i, j, model.getValueAt(i, j));
						addUpdate(u, false);
					}
				} else {
					final Update u = newUpdate(i, column, model.getValueAt(i, column));
					addUpdate(u, false);
				}
			}
		} else {
			final Update u = newUpdate(start, column, extra);	
			addUpdate(u, false);
		}
		// Individual adds skip notify; one notify here wakes run once, and a warning prints at
		// most every 2 seconds when over 20000 cells are pending.
		synchronized (updates) {
			if( updates.size() > 20000 ) {
				long now = System.currentTimeMillis();
				if( now - lastOutput > 2000 ) {
					System.out.println("I've got "+updates.size()+" queued so there might be a problem");
					lastOutput = now;
				}
			}
			updates.notify();
		}
	}
	
	@Override
	protected void modelSet(TableModel model, boolean structChanged) {
		// Only a structure change reloads the cache.
		if(structChanged) {
			init();
		}
	}
	
	/**
	 * Returns true for UPDATE events after queuing them and for a PositionalCacheEvent of type -2;
	 * header, open-ended, insert and delete events return false.
	 */
	protected boolean nolockTableChanged(final TableModelEvent e) {
		if(		e.getFirstRow()==TableModelEvent.HEADER_ROW||
				e.getLastRow()==TableModelEvent.HEADER_ROW||
				e.getLastRow()==Integer.MAX_VALUE ) {
			return false;
		}
		switch(e.getType()) {
		case TableModelEvent.DELETE:
			return false;
		case TableModelEvent.INSERT:
			return false;
		case TableModelEvent.UPDATE:
			update(e.getFirstRow(), e.getLastRow(), e.getColumn(),
					(e instanceof XTableModelEvent?
							((XTableModelEvent)e).getExtra() : null ));
			return true;
		case -2:
			return (e instanceof PositionalCacheEvent);
		default:
			return false;
		}
	}
	
	/**
	 * Header or open-ended events reload everything, and inserts and deletes reshape the cache
	 * before passing the event to super; UPDATE events and a PositionalCacheEvent give null.
	 */
	protected TableModelEvent preTableChanged(final TableModelEvent e) {
		if(		e.getFirstRow()==TableModelEvent.HEADER_ROW||
				e.getLastRow()==TableModelEvent.HEADER_ROW||
				e.getLastRow()==Integer.MAX_VALUE ) {
			init();
			return super.preTableChanged(e);
		}
		
		switch(e.getType()) {
		case TableModelEvent.DELETE:
			delete(e.getFirstRow(), e.getLastRow());
			return super.preTableChanged(e);
		case TableModelEvent.INSERT: 
			insert(e.getFirstRow(), e.getLastRow());
			return super.preTableChanged(e);
		case TableModelEvent.UPDATE:
			System.err.println("SHOULDN'T UPDATE");
			return null;
		case -2:
			if( e instanceof PositionalCacheEvent ) {
				return null;
			}
			return super.preTableChanged(e);
		default:
			return super.preTableChanged(e);
		}
	}
	
	/**
	 * Applies the first count updates in order and returns how many were handled. Null,
	 * out-of-range (re-queued) and unchanged entries count as handled; the first failed fire rolls
	 * its cell back and stops, so callers resume from the returned index.
	 */
	private int fireUpdates(final Update [] _updates, final int count ) {
		int doneCount = 0;
		for(int i=0;i<count;i++) {
			final Update u = _updates[i];
			if(u==null) {
				doneCount++;
				continue;   // empty slot
			}
			if( u.getPoint().getX() >= getRowCount() ) {
				doneCount++;
				addUpdate( u, true);
				continue;
			}
			if( u.getPoint().getY() >= getColumnCount() ) {
				doneCount++;
				addUpdate( u, true);
				continue;
			}
			// An unchanged value fires nothing and is not returned to the pool.
			if( u.getValue()!=null && u.getValue().equals(rows.get(u.getPoint().getX())[u.getPoint().getY()]) ) {
				doneCount++;
				continue; // values are equal - ignore
			}

			// undoValue keeps oldRows' earlier content, so a failed fire restores both arrays
			// exactly.
			final Object undoValue = oldRows.get(u.getPoint().getX())[u.getPoint().getY()];
			oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = rows.get(u.getPoint().getX())[u.getPoint().getY()];
			rows.get(u.getPoint().getX())[u.getPoint().getY()] = u.getValue();


			if(!fireTableRowsUpdated(u.getPoint().getX(), u.getPoint().getX(), u.getPoint().getY(), u.getValue())) {
				rows.get(u.getPoint().getX())[u.getPoint().getY()]  = oldRows.get(u.getPoint().getX())[u.getPoint().getY()];
				oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = undoValue;
				return doneCount;
			} else {
				// Warns, at most once a second, about updates fired more than 5 seconds after they
				// were created.
				final long age = System.currentTimeMillis() - u.getTime();
				if( age > 5000 ) {
					long now = System.currentTimeMillis();
					if( now - lastOutput > 1000 ) {
						System.err.println("Firing update of age "+age+" "+this);
						lastOutput = now;
					}
				}
				freeUpdate(u);
				doneCount++;
			}
		}
		return doneCount;
	}
	/**
	 * Reused drain buffer across passes; only the first count entries belong to the current drain.
	 */
	private Update [] _updates = new Update[0];
	public void run() {

		while(true)  {
			int count = 0;
			synchronized (updates) {
				while( updates.isEmpty() ) {
					try {
						updates.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Clearing makes init, insert, delete and suspend wait until this pass ends.
			synchronized (stateLock) {
				while( !State.Ready.equals(state) ) {
					try {
						stateLock.wait();
					} catch (InterruptedException e) {
					}
				}
				state = State.Clearing;
			}
			long start = System.currentTimeMillis();

			try {

				// fire table updates
				// fire entire update if there are too many changes
				boolean locked = false;
				try {
					// tryLock rather than lock: if another thread holds it, the pass only logs and
					// ends, leaving the queue for the next pass.
					if( getLock().tryLock() ) {
						locked = true;
						final long myFirstUpdateTime;
						synchronized (updates) {
							count = updates.size();
							_updates = updates.toArray(_updates);
							updates.clear();
							myFirstUpdateTime = firstUpdateTime;
							firstUpdateTime = 0;
						}

						// Fraction of all cells pending; for example 800 updates on a 100x10 table
						// give 0.8.
						final double portionToUpdate = (double)count/(getRowCount() * getColumnCount());

						long now = System.currentTimeMillis();
						final long latency = now - myFirstUpdateTime;
						boolean fullUpdate = false;

						// batch updates
						if( !noBatch && count > 0 && latency > 2000 ) {
							// Past 2 seconds of latency, a full update is chosen with probability
							// 0.8.
							fullUpdate = Random.nextDouble()< 0.8;
						}

						// if we've been waiting a long time ---- set full update to true
						if( !noBatch && latency > getMaxLatency() ) {
							fullUpdate = true;
						}

						// if fullUpdate is chosen;
						if( fullUpdate ) {
							// A full update writes every value without per-cell events, tracking
							// each column's touched row range; rows past the current count are
							// re-queued.
							for(int i=0;i<getColumnCount();i++) {
								firstRowUpdated[i] = Integer.MAX_VALUE;
								lastRowUpdated[i] = Integer.MIN_VALUE;
							}
							for(int i=0;i<count;i++) {
								final Update u = _updates[i];
								if( u.getPoint().getX() >= getRowCount() ) {
									addUpdate( u, true);
									continue;
								}
								oldRows.get(u.getPoint().getX())[u.getPoint().getY()] = rows.get(u.getPoint().getX())[u.getPoint().getY()];
								rows.get(u.getPoint().getX())[u.getPoint().getY()] = u.getValue();
								firstRowUpdated[u.getPoint().getY()] = 
									Math.min(firstRowUpdated[u.getPoint().getY()], u.getPoint().getX());
								lastRowUpdated[u.getPoint().getY()] = 
									Math.max(lastRowUpdated[u.getPoint().getY()], u.getPoint().getX());
							}
							// whole table if most of it changed or max latency exceeded
							if( portionToUpdate > 0.75 || latency > getMaxLatency() ) {
								fireTableDataChanged();
							} else {
								for(int i=0;i<getColumnCount();i++) {
									if( firstRowUpdated[i] <= lastRowUpdated[i] ) {
										fireTableRowsUpdated(0, Integer.MAX_VALUE, i);
									}
								}
							}
						} else {
							// not a full update --- let's fire them individually
							final int updatedCount = fireUpdates( _updates, count);

							// add those updates we didn't do back into the update list.
							if( updatedCount < count ) {
								// Entries from the first unfired one onward are re-queued, and
								// notify wakes the loop again.
								addUpdate( Arrays.asList(_updates).subList(updatedCount, count), true);
							}
						}
					} else {
						System.err.println(Thread.currentThread().getName() + " Unable to acquire " +
								"(held by \""+getLock().getOwnerName()+"\")" + 
								" lock to clear cache size "+updates.size());
					}
				} finally {
					// Unlocks only if tryLock succeeded.
					if( locked) getLock().unlock();
				}
			}finally {
				synchronized (stateLock) {				
					// Always returns to Ready, waking anything waiting for the pass to end.
					state = State.Ready;
					stateLock.notifyAll();
				}
			}

			long timeTaken = System.currentTimeMillis() - start;

			// A pass shorter than 200 ms is followed by a 200 ms sleep, limiting the loop to about
			// five passes a second while new updates merge by cell.
			if( timeTaken < 200 ) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Value the cell held before its last applied update.
	 */
	public Object getLastValueAt(final int rowIndex, final int columnIndex) {
		return oldRows.get(rowIndex)[columnIndex];
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		return rows.get(rowIndex)[columnIndex];
	}
	
	
	/**
	 * Acts only when Suspended; in any other state nothing changes.
	 */
	public void resume() {
		synchronized (stateLock) {
			if( State.Suspended.equals(state)) {
				state = State.Ready;
				stateLock.notifyAll();
			}
		}		
	}
	/**
	 * Waits for any running pass, init, insert or delete to finish; Suspended then blocks run,
	 * insert and delete until resume, while init may still run.
	 */
	public void suspend() {
		synchronized (stateLock) {
			if( State.Suspended.equals(state)) {
				System.err.println("Already suspended");
				return;
			}
			while( !State.Ready.equals(state) ) {
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			state = State.Suspended;
			stateLock.notifyAll();
		}
	}

	
}

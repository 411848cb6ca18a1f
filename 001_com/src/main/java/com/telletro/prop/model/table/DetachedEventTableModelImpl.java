/*
 * Wraps a source model and batches its row events instead of forwarding them. preTableChanged
 * withholds each event, merges same-type row ranges into one pending range, and fires a single
 * insert, update or delete when the type changes, ranges stop touching, the count passes
 * maxEvents, or interval ms have passed since the last fire. A daemon reaper thread flushes
 * whatever is pending every reapInterval ms while holding getLock(). Pausing suspends flushing;
 * resuming drops the pending range and fires one data or structure change. Setting changes are
 * announced through fireExtraEvent and persisted as XML attributes.
 */
package com.telletro.prop.model.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DetachedEventTableModelImpl extends XAbstractTableModel implements
		DetachedEventTableModel, Runnable, StorableTableModel {

	public static final long DEFAULT_INTERVAL = 500;

	/**
	 * Stores the type as its name; getType maps it back with Type.valueOf.
	 */
	static class DetachedEventEventImpl implements DetachedEventEvent {
		private final String type;

		DetachedEventEventImpl(Type type) {
			this.type = type.toString();
		}

		public Type getType() {
			return Type.valueOf(type);
		}

		@Override
		public String toString() {
			return type == null ? "" : type.toString();
		}
	}

	/**
	 * Uses DEFAULT_INTERVAL through the other constructor, which also starts the reaper.
	 */
	public DetachedEventTableModelImpl(TableModel model, boolean summary) {
		this(model, DEFAULT_INTERVAL);
	}

	public DetachedEventTableModelImpl(TableModel model, long interval) {
		super(model);
		setInterval(interval);
		// The reaper is a daemon so it never keeps the JVM alive; it starts last, after the
		// interval is set.
		reapThread = new Thread(this, "DetachedEventTableModelImpl Reaper");
		reapThread.setDaemon(true);
		reapThread.start();
	}

	/**
	 * How long to wait for events.
	 */
	private long interval = DEFAULT_INTERVAL;

	/**
	 * How long the reaper waits between flushes of pending events.
	 */
	private long reapInterval = 5000;

	/**
	 * The max number to generate;
	 */
	private int maxEvents = 50;

	/**
	 * The last time data was generated.
	 */
	private long lastFired = 0;

	private boolean paused;

	private int pausedRowCount;

	private boolean structureChanged;

	private Thread reapThread;

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
		fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.IntervalChange));
	}

	/**
	 * 
	 * This method details a null if the event should not be reflected through
	 * listeners, an new event if the event is allowed, or the same event if the
	 * event is acceptable.
	 */
	@Override
	public TableModelEvent preTableChanged(TableModelEvent e) {

		// Events of type -2 and events without a row range bypass batching and reach the
		// superclass unchanged.
		if (e.getType() == -2) {
			return super.preTableChanged(e);
		}

		if (e.getFirstRow() == -1 || e.getLastRow() == -1) {
			return super.preTableChanged(e);
		}

		long now = System.currentTimeMillis();

		if (!paused) {

			/*
			 * Disabled, no modifications.
			 */
			if (getInterval() == 0 || getMaxEvents() == 0) {
				return super.preTableChanged(e);
			}

			boolean fired = false;

			fired = eventRows(e);

			// Check max events.
			if (!fired
					&& ((maxEvents < Integer.MAX_VALUE && countRows() > maxEvents) ||
					// Check the wait interval has passed.
							(interval < Long.MAX_VALUE && (now > lastFired
									+ interval)))) {
				fired = flushRows();
			}

			// Update the last fired value.
			if (fired) {
				lastFired = now;
			}

		} else {

			if (e.getFirstRow() == -1) {
				structureChanged = true;
			}

		}

		/*
		 * Return null so no event propagate.
		 */
		return null;
	}

	/**
	 * A null model discards the pending range.
	 */
	protected void modelSet(TableModel model, boolean structChanged) {
		if (null == model) {
			clearRows();
		}
	}

	private boolean stopped = false;
	private boolean running = false;
	private static final int NO_EVENT = -102580;

	/**
	 * setReapInterval(0) wakes the reaper from any wait, and the loop waits (releasing the
	 * monitor) until run clears running; the final flush sends what was still pending.
	 */
	public void stop() {
		synchronized (this) {
			stopped = true;
			setReapInterval(0);
			while (running) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		flushRows();
	}

	/**
	 * The running flag lets stop wait for this loop to end; any exception, including interruption,
	 * is printed and the loop restarts, so only stop ends the thread.
	 */
	public void run() {
		synchronized (this) {
			running = true;
			notifyAll();
		}
		while (!stopped) {
			try {
				_run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		synchronized (this) {
			running = false;
			notifyAll();
		}
	}

	public void _run() throws java.lang.InterruptedException {

		while (!stopped) {

			synchronized (this) {
				// A reap interval of Long.MAX_VALUE parks the reaper until setReapInterval changes
				// it.
				while (Long.MAX_VALUE == reapInterval) {
					wait();
				}
				/*
				 * Wait for the reap interval, then flush pending events; start
				 * over if the interval changed meanwhile.
				 */
				long reapInterval = this.reapInterval;
				if (reapInterval > 0) {
					this.wait(reapInterval);
					// setReapInterval's notifyAll ends the wait early; if the value changed, the
					// wait restarts with the new value instead of flushing early. A value of 0 or
					// less skips waiting.
					if (reapInterval != this.reapInterval) {
						continue;
					}
				}
			}

			try {
				// The model lock is taken only after leaving the monitor, so setters are not
				// blocked during a flush.
				getLock().lock();

				if (!stopped && !paused) {
					if (flushRows()) {
						lastFired = System.currentTimeMillis();
					}
				}

			} finally {
				getLock().unlock();
			}
		}
	}

	public void pauseEvents() {
		try {
			getLock().lock();
			paused = true;
			pausedRowCount = getRowCount();

			// Reset;
			structureChanged = false;

			fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.Pause));
		} finally {
			getLock().unlock();
		}
	}

	public void resumeEvents() {
		try {
			getLock().lock();
			paused = false;

			/*
			 * Clear pending events, then fire.
			 */
			clearRows();
			lastFired = System.currentTimeMillis();

			if (structureChanged) {
				fireTableStructureChanged();
			} else {
				fireTableDataChanged();
			}
			fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.Resume));
		} finally {
			getLock().unlock();
		}

	}

	public long getReapInterval() {
		return reapInterval;
	}

	/**
	 * notifyAll wakes a waiting reaper so the new value takes effect at once.
	 */
	public void setReapInterval(long reapInterval) {
		synchronized (this) {
			this.reapInterval = reapInterval;
			notifyAll();
		}
		fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.ReapIntervalChange));
	}

	public int getMaxEvents() {
		return maxEvents;
	}

	public void setMaxEvents(int maxEvents) {
		this.maxEvents = maxEvents;
		fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.MaxEventsChange));
	}

	/**
	 * The last event type we are overlaying .
	 */
	private int lastEventType = NO_EVENT;

	/**
	 * The earliest row we are waiting to notify.
	 */
	private int lastStart = Integer.MAX_VALUE;

	/**
	 * The latest row we are waiting to notify.
	 */
	private int lastEnd = Integer.MIN_VALUE;

	/**
	 * The number of events we have waiting.
	 */
	private int eventsWaiting = 0;

	protected int countRows() {
		return eventsWaiting;
	}

	/**
	 * If a structure change was recorded, it is flushed and fired and the incoming event is
	 * dropped rather than batched.
	 */
	protected boolean eventRows(TableModelEvent e) {

		if (e.getFirstRow() == -1) {
			fireTableStructureChanged();
			return true;
		}

		if (structureChanged) {
			flushRows();
			fireTableStructureChanged();
			structureChanged = false;
			return true;
		}

		switch (e.getType()) {
		case TableModelEvent.INSERT:
			return insertRows(e.getFirstRow(), e.getLastRow());
		case TableModelEvent.UPDATE:
			return updateRows(e.getFirstRow(), e.getLastRow());
		case TableModelEvent.DELETE:
			return deleteRows(e.getFirstRow(), e.getLastRow());
		default:
			return false;
		}

	}

	/**
	 * Updates merge regardless of gaps: pending rows 2-3 and an update of 10-12 become 2-12.
	 */
	protected boolean updateRows(int start, int end) {

		boolean fired = false;

		// New event?
		if (lastEventType != NO_EVENT && lastEventType != TableModelEvent.UPDATE) {
			// Different event type, notify last.
			fired = flushRows();
			lastEventType = TableModelEvent.UPDATE;
			lastStart = start;
			lastEnd = end;
		}
		// Update continuing, increment counter and store range.
		else {
			lastEventType = TableModelEvent.UPDATE;
			lastStart = Math.min(lastStart, start);
			lastEnd = Math.max(lastEnd, end);
			eventsWaiting++;
		}

		return fired;
	}

	/**
	 * True when the ranges overlap or touch: pending 5-8 with new 9-10 gives 9 <= 9 and 5 <= 11,
	 * merging to 5-10, while 11-12 fails. With the cleared range Integer.MIN_VALUE..MAX_VALUE it
	 * is always false.
	 */
	private boolean contiguous(int start, int end) {
		return start <= lastEnd + 1 && lastStart <= end + 1;
	}

	protected boolean insertRows(int start, int end) {

		boolean fired = false;

		// New event?
		if ((lastEventType != NO_EVENT && lastEventType != TableModelEvent.INSERT)
				|| !contiguous(start, end)) {
			// Different event type, notify last.
			fired = flushRows();
			lastEventType = TableModelEvent.INSERT;
			lastStart = start;
			lastEnd = end;
		}
		// Update continuing, increment counter and store range.
		else {
			lastEventType = TableModelEvent.INSERT;
			lastStart = Math.min(lastStart, start);
			lastEnd = Math.max(lastEnd, end);
			eventsWaiting++;
		}

		return fired;
	}

	protected boolean deleteRows(int start, int end) {

		boolean fired = false;

		// New event?
		if ((lastEventType != NO_EVENT && lastEventType != TableModelEvent.DELETE)
				|| !contiguous(start, end)) {
			// Different event type, notify last.
			fired = flushRows();
			lastEventType = TableModelEvent.DELETE;
			lastStart = start;
			lastEnd = end;
		}
		// Update continuing, increment counter and store range.
		else {
			lastEventType = TableModelEvent.DELETE;
			lastStart = Math.min(lastStart, start);
			lastEnd = Math.max(lastEnd, end);
			eventsWaiting++;
		}

		return fired;

	}

	protected void clearRows() {
		lastEnd = NO_EVENT;
		lastStart = Integer.MAX_VALUE;
		lastEnd = Integer.MIN_VALUE;
		eventsWaiting = 0;
	}

	/**
	 * A recorded structure change takes priority over the pending range. With nothing pending or a
	 * negative bound, it returns false without clearing. The result tells callers whether to
	 * update lastFired.
	 */
	protected boolean flushRows() {

		boolean fired = false;

		if (structureChanged) {
			fired = true;
			fireTableStructureChanged();
			structureChanged = false;
			clearRows();
		} else {

			if (lastEventType == NO_EVENT || lastStart < 0 || lastEnd < 0) {
				return fired;
			}

			switch (lastEventType) {
			case TableModelEvent.INSERT:
				fireTableRowsInserted(lastStart, lastEnd);
				fired = true;
				break;
			case TableModelEvent.UPDATE:
				fireTableRowsUpdated(lastStart, lastEnd);
				fired = true;
				break;
			case TableModelEvent.DELETE:
				fireTableRowsDeleted(lastStart, lastEnd);
				fired = true;
				break;
			}

			clearRows();

		}

		return fired;
	}

	public boolean isPaused() {
		return paused;
	}

	// XML persistence.
	public void fromXML(Node doc) {

		// Expects doc's first child to be the element written by toXML; a missing or non-numeric
		// attribute throws NumberFormatException.
		Element detached = (Element) doc.getFirstChild();

		long interval = Long.valueOf(detached.getAttribute("interval"));
		int maxEvents = Integer.valueOf(detached.getAttribute("maxEvents"));
		long reapInterval = Long.valueOf(detached.getAttribute("reapInterval"));
		// Only changed values are set, so loading unchanged settings fires no change events.
		if (interval != getInterval()) {
			setInterval(interval);
		}
		if (maxEvents != getMaxEvents()) {
			setMaxEvents(maxEvents);
		}
		if (reapInterval != getReapInterval()) {
			setReapInterval(reapInterval);
		}

	}

	public void toXML(Node doc) {

		// Appends a "detached" element holding the three settings as decimal attributes.
		Element detached = doc.getOwnerDocument().createElement("detached");
		doc.appendChild(detached);

		detached.setAttribute("interval", Long.toString(getInterval()));
		detached.setAttribute("maxEvents", Integer.toString(getMaxEvents()));
		detached.setAttribute("reapInterval", Long.toString(getReapInterval()));

	}

}

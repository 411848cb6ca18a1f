/*
 * Sits between a source table model and its listeners and coalesces the source's row events.
 * preTableChanged swallows incoming events and merges them into one pending range. That range is
 * fired when an event of another kind or a non-adjacent insert or delete arrives, when the pending
 * count passes maxEvents, when interval ms have passed since the last firing, or when the daemon
 * reaper thread wakes every reapInterval ms. Pausing drops events until resume fires a full
 * refresh, and stop ends the reaper and flushes what is left. The three limits can be saved to and
 * restored from XML.
 */
package com.altemex.util.model.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DetachedEventTableModelImpl extends XAbstractTableModel
        implements DetachedEventTableModel, Runnable, StorableTableModel {

    /**
     * Default ms between forwarded events, used by the constructor that takes a summary flag.
     */
    public static final long DEFAULT_INTERVAL = 500;
    
    private long interval = DEFAULT_INTERVAL;

    /**
     * Reaper wake-up period in ms; Long.MAX_VALUE parks the reaper, and 0 makes it flush without
     * waiting.
     */
    private long reapInterval = 5000;

    private int maxEvents = 50;

    /**
     * Time of the last forwarded event, compared with interval in preTableChanged.
     */
    private long lastFired = 0;

    private boolean paused;

    private int pausedRowCount;

    /**
     * Set when a structure change must be sent on the next flush instead of a row range.
     */
    private boolean structureChanged;

    private Thread reapThread ;

    static class DetachedEventEventImpl implements DetachedEventEvent {

        private final String type;

        /**
         * Keeps the enum constant's name, and getType rebuilds the constant through Type.valueOf.
         */
        DetachedEventEventImpl(final Type type) {
            this.type = type.toString();
        }

        public Type getType() {
            return Type.valueOf(type);
        }

        public String toString() {
            return type == null ? "" : type.toString();
        }
    }

    /**
     * The summary flag is not read; the model is built with DEFAULT_INTERVAL.
     */
    public DetachedEventTableModelImpl(final TableModel model, final boolean summary) {
    	this(model, DEFAULT_INTERVAL);
    }
    
    /**
     * Both constructors end here and start the reaper thread, so each instance owns one daemon
     * thread until stop is called.
     */
    public DetachedEventTableModelImpl(final TableModel model, final long interval) {
        super(model);

        setInterval(interval);

        reapThread = new Thread(this, "DetachedEventTableModelImpl Reaper");
        reapThread.setDaemon(true);
        reapThread.start();
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(final long interval) {
        this.interval = interval;

        fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.IntervalChange));
    }

    @Override
    public TableModelEvent preTableChanged(final TableModelEvent e) {
        // Events of type -2 pass straight to the superclass. So do events whose first or last row
        // is -1, which covers header-row structure changes.
        if (e.getType() == -2) {
            return super.preTableChanged(e);
        }

        if (e.getFirstRow() == -1 || e.getLastRow() == -1) {
            return super.preTableChanged(e);
        }

    	final long now = System.currentTimeMillis();
    	
    	if (!paused) {
    		// A zero interval or zero maxEvents turns coalescing off and forwards each event at
    		// once.
    		if (getInterval() == 0 || getMaxEvents() == 0) {
    			return super.preTableChanged(e);
    		}
    		
    		boolean fired = false;
    		
            // The event is merged first; if that merge did not already fire, the pending range is
            // flushed when more than maxEvents events wait or the interval has passed. For
            // interval 500 and lastFired 1000, an event at 1600 passes 1500 and flushes; one at
            // 1400 stays pending for a later event or the reaper.
            fired = eventRows(e);
            if (!fired &&
                 (maxEvents < Integer.MAX_VALUE && countRows() > maxEvents  ||
                  interval < Long.MAX_VALUE && now > lastFired + interval)) {
                fired = flushRows();
            }
            if (fired) {
                lastFired = now;
            }
    	} else {
            if (e.getFirstRow() == -1) {
                structureChanged = true;
    		}
    	}
        /*
         * blackhole the event
         */
        return null;
    }

    @Override
    protected void modelSet(final TableModel model,
            final boolean structChanged) {
        // Dropping the pending range when the model is removed keeps the reaper from firing rows
        // of a model that is gone.
        if (model == null) {
            clearRows();
        }
    }

    /**
     * stopped ends the reaper loops; running is true while run is active so that stop can wait for
     * it. Both flags are read and set under this object's monitor.
     */
    private boolean stopped = false;
    private boolean running = false;
    private static final int NO_EVENT = -102580;
    
	/**
	 * Wakes the reaper by setting the reap interval to 0, then waits on the monitor until run
	 * clears running. This keeps the final flush below from overlapping a reaper flush.
	 */
	public void stop() {
		synchronized(this) {
			stopped = true;
			setReapInterval(0);
			/*
			 * don't interrupt us, we might be flushing rows
			 */
			while(running) {
				try {
					wait();
				} catch (final InterruptedException ignored) {}
			}
		}
		/*
		 * deliver whatever is still pending
		 */
		flushRows();
	}
	
	/**
	 * Body of the reaper thread: it announces that it is running, restarts _run after any
	 * exception, and signals stop once the stopped flag ends the loop.
	 */
	public void run() {
		synchronized(this) {
			running = true;
			notifyAll();
		}
		while(!stopped) {
			try {
				_run();
			} catch(final Exception e) {
				e.printStackTrace();
			}
		}
		synchronized(this) {
			running = false;
			notifyAll();
		}
    }
    
    /**
     * Each pass waits reapInterval ms on the monitor, where setReapInterval can wake it early. It
     * then flushes the pending range under the model lock unless the model is stopped or paused.
     */
    public void _run() throws InterruptedException{
        while (!stopped) {
            synchronized (this) {
                // Long.MAX_VALUE means no reaping; the thread sleeps until setReapInterval changes
                // the value.
                while (Long.MAX_VALUE == reapInterval) {
                    wait();
                }
                final long reapInterval = this.reapInterval;
                /*
                 * a reapInterval of 0 flushes without waiting, since wait(0)
                 * would block forever
                 */
                if (reapInterval > 0) {
                    wait(reapInterval);
                    /*
                     * the interval changed while waiting, start over
                     */
                    if (reapInterval != this.reapInterval) {
                        continue;
                    }
                }
            }
            
            try {
            	getLock().lock();
                if (!stopped && !paused && flushRows()) {
                    lastFired = System.currentTimeMillis();
                }
            } finally {
            	getLock().unlock();
            }
        }
    }

    /**
     * Snapshots the row count and clears the structure flag. While paused, preTableChanged
     * discards incoming events, so the pending range stops growing.
     */
    public void pauseEvents() {
        try {
        	getLock().lock();

            paused = true;
            pausedRowCount = getRowCount();
            structureChanged = false;

            fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.Pause));
        } finally {
        	getLock().unlock();
        }
    }

    /**
     * Drops the partial range and fires one full data or structure change, because events
     * discarded while paused cannot be replayed. lastFired restarts so the interval counts from
     * the resume.
     */
    public void resumeEvents() {
        try {
        	getLock().lock();

            paused = false;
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
     * notifyAll wakes the reaper, so a waiting pass restarts with the new value instead of
     * finishing the old wait.
     */
    public void setReapInterval(final long reapInterval) {
        synchronized (this) {
            this.reapInterval = reapInterval;
            notifyAll(); 
        }

        fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.ReapIntervalChange));
    }

    public int getMaxEvents() {
        return maxEvents;
    }

    public void setMaxEvents(final int maxEvents) {
        this.maxEvents = maxEvents;

        fireExtraEvent(new DetachedEventEventImpl(DetachedEventEvent.Type.MaxEventsChange));
    }

    /**
     * Pending coalesced event: its type, the lowest first row and highest last row merged so far,
     * and how many events were merged. NO_EVENT marks the state before the first event.
     */
    private int lastEventType = NO_EVENT;
    private int lastStart = Integer.MAX_VALUE;
    private int lastEnd = Integer.MIN_VALUE;
    private int eventsWaiting = 0;

    protected int countRows() {
        return eventsWaiting;
    }

    /**
     * A header-row event becomes an immediate structure change, and a structure change recorded
     * earlier is flushed with the pending range before anything else. Other events go to the
     * merger for their type; any other type returns false without being kept.
     */
    protected boolean eventRows(final TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
            return true;
        } else if (structureChanged) {
            flushRows();
            fireTableStructureChanged();
            structureChanged = false;
            return true;
        }

        switch (e.getType()) {
        case TableModelEvent.DELETE:
            return deleteRows(e.getFirstRow(), e.getLastRow());
        case TableModelEvent.INSERT:
            return insertRows(e.getFirstRow(), e.getLastRow());
        case TableModelEvent.UPDATE:
            return updateRows(e.getFirstRow(), e.getLastRow());
        default:
            return false;
        }
    }

    /**
     * Updates need no adjacency, so rows 2..3 and then 40..41 merge into one update of 2..41. A
     * pending insert or delete is fired first, and the update then starts a new range.
     */
    protected boolean updateRows(final int start, final int end) {
        boolean fired = false;

        if (lastEventType == NO_EVENT || lastEventType == TableModelEvent.UPDATE) {
            lastEventType = TableModelEvent.UPDATE;
            lastStart = Math.min(lastStart, start);
            lastEnd = Math.max(lastEnd, end);
            eventsWaiting++;
        } else {
            fired = flushRows();

            lastEventType = TableModelEvent.UPDATE;
            lastStart = start;
            lastEnd = end;
        }

        return fired;
    }

    /**
     * True when start..end overlaps or touches the pending range. With 5..9 pending, 10..12 is
     * contiguous because 10 <= 10 and 5 <= 13, giving 5..12; 12..14 is not, because 12 > 10.
     */
    private boolean contiguous(final int start, final int end) {
        return start <= lastEnd + 1 && lastStart <= end + 1;
    }

    /**
     * Only inserts that touch the pending insert are merged. A first insert, or one right after a
     * flush, meets the empty bounds Integer.MAX_VALUE and Integer.MIN_VALUE, fails the contiguity
     * test and starts a new range through the else branch.
     */
    protected boolean insertRows(final int start, final int end) {
        boolean fired = false;

        if ((lastEventType == NO_EVENT || lastEventType == TableModelEvent.INSERT) && contiguous(start, end)) {
            lastEventType = TableModelEvent.INSERT;
            lastStart = Math.min(lastStart, start);
            lastEnd = Math.max(lastEnd, end);
            eventsWaiting++;
        } else {
            fired = flushRows();

            lastEventType = TableModelEvent.INSERT;
            lastStart = start;
            lastEnd = end;
        }
        return fired;
    }

    protected boolean deleteRows(final int start, final int end) {
        boolean fired = false;

        if ((lastEventType == NO_EVENT || lastEventType == TableModelEvent.DELETE) && contiguous(start, end)) {
            lastEventType = TableModelEvent.DELETE;
            lastStart = Math.min(lastStart, start);
            lastEnd = Math.max(lastEnd, end);
            eventsWaiting++;
        } else {
            fired = flushRows();

            lastEventType = TableModelEvent.DELETE;
            lastStart = start;
            lastEnd = end;
        }
        return fired;
    }

    /**
     * Empties the pending range by resetting its bounds and count; the last event type is left as
     * it was.
     */
    protected void clearRows() {

        lastEnd = NO_EVENT;
        lastStart = Integer.MAX_VALUE;
        lastEnd = Integer.MIN_VALUE;
        eventsWaiting = 0;
    }

    /**
     * Fires a recorded structure change ahead of everything else; otherwise it fires the pending
     * range as one event of its type, then empties it. A cleared range has lastEnd of
     * Integer.MIN_VALUE, so the bounds check keeps an emptied range from being fired twice.
     * Returns whether anything was fired.
     */
    protected boolean flushRows() {
        boolean fired = false;

        if (structureChanged) {
            fired = true;
            fireTableStructureChanged();
            structureChanged = false;

            clearRows();

        } else if (NO_EVENT != lastEventType && lastStart >= 0 && lastEnd >= 0) {

            switch (lastEventType) {
            case TableModelEvent.UPDATE:
                fireTableRowsUpdated(lastStart, lastEnd);
                fired = true;
                break;
            case TableModelEvent.INSERT:
                fireTableRowsInserted(lastStart, lastEnd);
                fired = true;
                break;
            case TableModelEvent.DELETE:
                fireTableRowsDeleted(lastStart, lastEnd);
                fired = true;
            default:
                break;
            }

            clearRows();
        }

        return fired;
    }

    public boolean isPaused() {
        return paused;
    }

	/**
	 * Reads the interval, maxEvents and reapInterval attributes of the first child element; an
	 * absent or non-numeric one makes valueOf throw NumberFormatException. Each setter runs only
	 * when its value differs, so unchanged settings fire no extra events.
	 */
	public void fromXML(final Node doc) {

		final Element detached = (Element) doc.getFirstChild();

		final long interval = Long.valueOf(detached
				.getAttribute("interval"));
		final int maxEvents = Integer.valueOf(detached
				.getAttribute("maxEvents"));
		final long reapInterval = Long.valueOf(detached
				.getAttribute("reapInterval"));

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

	/**
	 * Writes a detached element whose attribute names must match those that fromXML reads.
	 */
	public void toXML(final Node doc) {
		final Element detached = doc.getOwnerDocument().createElement(
				"detached");

		doc.appendChild(detached);

		detached.setAttribute("interval", Long.toString(getInterval()));
		detached.setAttribute("maxEvents", Integer.toString(getMaxEvents()));
		detached.setAttribute("reapInterval", Long
				.toString(getReapInterval()));
	}

}

/*
 * Holds back table events from the wrapped model while paused and passes them on in order on
 * resume. preTableChanged queues each incoming event while paused; otherwise it first fires any
 * queued events, then lets the new one through. pauseEvents waits until no flush is in progress,
 * which the firing flag tracks. After free, the pause, resume, isPaused and free calls throw
 * IllegalStateException, and incoming events pass through untouched.
 */
package com.altemex.util.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class FreezeEventsTableModelImpl extends XAbstractTableModel implements FreezeEventsTableModel{
	private List<TableModelEvent> events = Collections.synchronizedList(new ArrayList<TableModelEvent>());
	private boolean paused = false;
	private boolean firing = false;
	private boolean free = false;
	
	public FreezeEventsTableModelImpl(TableModel model, boolean summaryRow){
		super(model);
	}

	/**
	 * While paused, the event is queued and null is returned in its place.
	 */
	@Override
	public TableModelEvent preTableChanged(TableModelEvent e) {
		if (free)
			return e;
		boolean paused = false;
		TableModelEvent[] myEvents = null;
		synchronized(this){	
			paused = this.paused;
			firing = !paused;
		}
		if (paused){
			events.add(e);
			e = null;
		}else if (events != null){
			synchronized(events){
				if (!events.isEmpty()){
					myEvents = events.toArray(new TableModelEvent[0]);
				}
				events.clear();
				events.notifyAll();
				
			}
			if (myEvents != null){
				fireTableChanged(myEvents);
			}				
		}
		synchronized(this){	
			firing = false;
			notifyAll();
		}
		return e;
	}

	@Override
	public void pauseEvents() {
		if (free)
			throw new java.lang.IllegalStateException("This Freeze model has been freed.");
		synchronized(this){	
			while (firing){
				try {
					wait();
				} catch (InterruptedException e) {}
			}
			paused = true;
		}
	}
	
	@Override
	public void resumeEvents() {
		if (free)
			throw new java.lang.IllegalStateException("This Freeze model has been freed.");
		synchronized (this){
			paused = false;
			notifyAll();
		}
		TableModelEvent[] myEvents = null;
		synchronized(events){
			if (!events.isEmpty()){
				myEvents = events.toArray(new TableModelEvent[0]);
			}
			events.clear();
			events.notifyAll();
		}
		if (myEvents != null){
			fireTableChanged(myEvents);
		}
	}

	@Override
	public synchronized boolean isPaused() {
		if (free)
			throw new java.lang.IllegalStateException("This Freeze model has been freed.");
		return paused;
	}

	/**
	 * Flushes the queue, waits up to five seconds if events are still queued, fires what remains
	 * one at a time, then drops the queue and marks the model freed.
	 */
	@Override
	public void free() {
		if (free)
			throw new java.lang.IllegalStateException("This Freeze model has been freed.");
		resumeEvents();
		TableModelEvent[] myEvents;
		synchronized(events){
			if (!events.isEmpty()){
				try {
					events.wait(5000);
				} catch (InterruptedException e) {}
			}			
			myEvents = events.toArray(new TableModelEvent[0]);
			events.clear();
		}			
		for (TableModelEvent e : myEvents)
			fireTableChanged(e);
		events = null;
		free = true;
	}

	@Override
	protected void modelSet(TableModel model, boolean structChanged) {
		if (events != null)
			events.clear();
	}		
}

/*
 * Table model that takes row add, delete and update notices from any thread and fires them later
 * from its own worker thread, which the constructor starts. Callers append a DetachedEvent to a
 * synchronized queue and notify it. The worker waits on that queue and drains it into an array. It
 * then waits while paused and calls doPreProcess. Next it merges the batch into at most one
 * inserted, one deleted and one updated range, fires them in that order, calls doPostProcess, and
 * sleeps for sleepInterval. Subclasses supply the row data and the two hooks, which get the
 * drained array and its count.
 */
package com.altemex.util.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractDetachedTableModel extends javax.swing.table.AbstractTableModel implements Runnable {
	
	/**
	 * Pending events shared by the calling threads and the worker. Its own monitor guards the
	 * queue and also serves for wait and notify.
	 */
	private List<DetachedEvent> objects = Collections.synchronizedList(new ArrayList<DetachedEvent>());
	/**
	 * Reused batch buffer. toArray returns a new array when the queue outgrows it, so only the
	 * first detachedEventCount entries belong to the current batch.
	 */
	private DetachedEvent[] detachedEvents = new DetachedEvent[100];
	private int detachedEventCount = 0;
	
	private boolean paused = false;
	private long sleepInterval;
	
	public AbstractDetachedTableModel() {
		new Thread(this, "Detached TableModel Update").start();
	}
	
	public void addObject(Object o, int index) {
		addObject(o, index, index);
	}
	
	public void deleteObject(Object o, int index) {
		deleteObject(o, index, index);
	}
	
	public void updateObject(Object o, int index) {
		updateObject(o, index, index);
	}
	
	/**
	 * minIndex and maxIndex form an inclusive row range. The single-index overloads pass the same
	 * value for both.
	 */
	public void addObject(Object o, int minIndex, int maxIndex) {
		synchronized (objects) {
			objects.add(new DetachedEvent(this, o, DetachedEvent.ADD, minIndex, maxIndex));
			objects.notifyAll();
		}
	}
	
	public void deleteObject(Object o, int minIndex, int maxIndex) {
		synchronized (objects) {
			objects.add(new DetachedEvent(this, o, DetachedEvent.DELETE, minIndex, maxIndex));
			objects.notifyAll();
		}
	}
	
	public void updateObject(Object o, int minIndex, int maxIndex) {
		synchronized (objects) {
			objects.add(new DetachedEvent(this, o, DetachedEvent.UPDATE, minIndex, maxIndex));
			objects.notifyAll();
		}
	}	

	/**
	 * Per-row count of single-row adds in the current batch. It is reused across batches and
	 * zeroed when it is already large enough.
	 */
	int[] addsAt = null;
	
	private void process() {
		while (true) {
			synchronized (objects) {
				while (objects.isEmpty()) {
					try {
						objects.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The snapshot is taken and the queue cleared under the lock, so callers can keep
				// adding while this batch is handled.
				detachedEventCount = objects.size();
				detachedEvents = objects.toArray(detachedEvents);
				objects.clear();
			}
			
			synchronized (this) {
				// Pausing only blocks after a batch has been drained. Events queued meanwhile
				// build up in objects until resumeEvents.
				while (paused) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			doPreProcess(detachedEvents, detachedEventCount);
			
			//We yield to be nice to the GUI thread.  If other people are trying to discover
			//the rows let them.
			Thread.yield();
			
			int i = 0;
			
			int rowCount = getRowCount();
			// Sized from getRowCount after doPreProcess has run, so the hook's changes to the row
			// count are seen.
			if (addsAt == null || addsAt.length < rowCount) {
				addsAt = new int[rowCount];
			} else {
				for (i = 0; i < addsAt.length; i++) {
					addsAt[i] = 0;
				}
			}
				
			
			int minAddIndex = Integer.MAX_VALUE;
			int maxAddIndex = Integer.MIN_VALUE;
			
			int minDeleteIndex = Integer.MAX_VALUE;
			int maxDeleteIndex = Integer.MIN_VALUE;
			
			int minUpdateIndex = Integer.MAX_VALUE;
			int maxUpdateIndex = Integer.MIN_VALUE;
			
			for (i = 0; i < detachedEventCount; i++) {
				switch (detachedEvents[i].getType()) {
					case DetachedEvent.ADD:
						// Only single-row adds are counted. An index beyond the array is counted
						// at row 0.
						if (detachedEvents[i].getMinIndex() == detachedEvents[i].getMaxIndex()) {
							if (detachedEvents[i].getMinIndex() < addsAt.length) 
								addsAt[detachedEvents[i].getMinIndex()]++;
							else if (addsAt.length > 0)
								addsAt[0]++;
						}
						minAddIndex = Math.min(minAddIndex, detachedEvents[i].getMinIndex());
						maxAddIndex = Math.max(maxAddIndex, detachedEvents[i].getMaxIndex());
						break;
					case DetachedEvent.DELETE:
						minDeleteIndex = Math.min(minDeleteIndex, detachedEvents[i].getMinIndex());
						maxDeleteIndex = Math.max(maxDeleteIndex, detachedEvents[i].getMaxIndex());
						break;
					case DetachedEvent.UPDATE:
						minUpdateIndex = Math.min(minUpdateIndex, detachedEvents[i].getMinIndex());
						maxUpdateIndex = Math.max(maxUpdateIndex, detachedEvents[i].getMaxIndex());
						break;
				}
			}
			
			//We yield to be nice to the GUI thread.  We are doing some nasty calculations about
			//our next move and we should let other people continue.
			Thread.yield();
						
			//Events are treated as a group so that tables can correctly map selection
			//information across.
			
			if (minAddIndex < Integer.MAX_VALUE && maxAddIndex > Integer.MIN_VALUE) {
				// Widens the insert range by the extra adds that landed on the same row. Example:
				// adds at rows 2, 2 and 5 give counts 2 and 1. After the decrement, row 2 holds 1
				// and the others are 0 or -1, so the range 2..5 becomes 2..6.
				int newRowsDuplicateIndex = 0;
				for (i = 0; i < addsAt.length; i++) {
					addsAt[i]--;
					newRowsDuplicateIndex += Math.max(0, addsAt[i]);
				}
				maxAddIndex += newRowsDuplicateIndex;
				fireTableRowsInserted(minAddIndex, maxAddIndex);
				//Let the GUI thread handle the event.
				Thread.yield();
			}
			
			if (minDeleteIndex < Integer.MAX_VALUE && maxDeleteIndex > Integer.MIN_VALUE) {
				fireTableRowsDeleted(minDeleteIndex, maxDeleteIndex);
				//Let the GUI thread handle the event.
				Thread.yield();
			}
			
			if (minUpdateIndex < Integer.MAX_VALUE && maxUpdateIndex > Integer.MIN_VALUE) {
				fireTableRowsUpdated(minUpdateIndex, maxUpdateIndex);
				//Let the GUI thread handle the event.
				Thread.yield();
			}
			
			doPostProcess(detachedEvents, detachedEventCount);
			
			//We yield to the GUI thread to see if its busy.  If it is then it deserves all the
			//resources we can give it.
			Thread.yield();					
			
			try {
				// sleepInterval starts at 0, so by default the worker moves straight on to the
				// next batch.
				Thread.sleep(sleepInterval);
			} catch (InterruptedException ie) {
			}
		}
	}
	
	/**
	 * notifyAll wakes a worker blocked in the pause loop so that it sees the new flag.
	 */
	public synchronized void pauseEvents() {
		paused = true;
		notifyAll();
	}
	
	public synchronized void resumeEvents() {
		paused = false;
		notifyAll();
	}
	
	public abstract void doPreProcess(DetachedEvent[] set, int count);
	public abstract void doPostProcess(DetachedEvent[] set, int count);
	
	@Override
	public void run() {
		// Restarts process after any throwable so the worker keeps running. The batch that was
		// being handled at that moment is not fired again.
		while (true) {
			try {
				process();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public void setSleepInterval(long sleepInterval) {
		this.sleepInterval = sleepInterval;
	}
	
	public static void main(String[] args) 
	{

	}
	
	/**
	 * Immutable record of one queued change: its type, inclusive row range, related object and
	 * owning model. process compares the type constants only for equality.
	 */
	public final static class DetachedEvent {

		public static final int ADD = 1;
		public static final int DELETE = 2;
		public static final int UPDATE = 4;

		private final AbstractDetachedTableModel model;
		private final int type;
		private final int minIndex;
		private final int maxIndex;
		private final Object o;
		
		DetachedEvent(AbstractDetachedTableModel model, Object o, int type, int minIndex, int maxIndex) {
 			this.type = type;
			this.o = o;
			this.minIndex = minIndex;
			this.maxIndex = maxIndex;
			this.model = model;
		}
		
		DetachedEvent(AbstractDetachedTableModel model, Object o, int type, int index) {
			this.type = type;
			this.o = o;
			this.minIndex = index;
			this.maxIndex = index;
			this.model = model;
		}
		
		Object getObject() {
			return o;
		}
		
		int getType() {
			return type;
		}
		
		int getMinIndex() {
			return minIndex;
		}
		
		int getMaxIndex() {
			return maxIndex;
		}
		
		AbstractDetachedTableModel getModel() {
			return model;
		}

	}

}

package com.telletro.prop.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A TableModel that collects add, delete and update events and fires them in a batch from a background thread, sleeping a set interval between batches. The purpose for this is to cut down on the number of
 * events fired if a large (but not atomic transactional like) update is done. Sorted tables are not thread safe here so you need to do synchronization logic. The fireTableXXX methods are called
 * asynchronously, so any callers bound to a cell position for editing may fail if the batch has not been processed yet. This is done as a single threaded asynchronous mechanism for
 * processing large amounts of updates or deletes.
 */
public abstract class AbstractDetachedTableModel extends javax.swing.table.AbstractTableModel implements Runnable {

	/**
	 * One queued change covering rows minIndex to maxIndex inclusive. The type constants are
	 * distinct bits, but each event holds only one of them.
	 */
	public static final class DetachedEvent {

		public static final int ADD = 0x01;

		public static final int DELETE = 0x02;

		public static final int UPDATE = 0x04;

		private final int type;

		private final int minIndex;

		private final int maxIndex;

		private final Object o;

		private final AbstractDetachedTableModel model;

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

	private List<DetachedEvent> objects;

	/**
	 * Batch buffer handed to the callbacks. toArray reuses it when it is large enough, so slots
	 * past detachedEventCount may hold null or stale entries; the count is authoritative.
	 */
	private DetachedEvent[] detachedEvents;

	private int detachedEventCount;

	private boolean paused;

	/**
	 * Defaults to 0, so batches follow each other with no pause.
	 */
	private long sleepInterval;

	public AbstractDetachedTableModel() {
		super();
		objects = Collections.synchronizedList(new ArrayList<DetachedEvent>());
		detachedEvents = new DetachedEvent[100];
		detachedEventCount = 0;
		paused = false;
		Thread updateThread = new Thread(this, "Detached TableModel Update");
		updateThread.setDaemon(true);
		updateThread.start();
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
	 * Per row, the number of single-row adds in the current batch. The array is reused between
	 * batches and only ever grows.
	 */
	int[] addsAt = null;

	/**
	 * This is where the "bunching" is done.
	 */
	private void process() {

		while (true) {
			synchronized (objects) {
				while (objects.isEmpty()) {
					try {
						// An interrupt is printed and the wait resumes.
						objects.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The queue is copied and cleared under its lock, so callers can keep queueing
				// while this batch is fired.
				detachedEventCount = objects.size();
				detachedEvents = objects.toArray(detachedEvents);
				objects.clear();
			}

			synchronized (this) {
				// Pausing holds back a batch that has already been taken. Events queued meanwhile
				// wait for the next batch.
				while (paused) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						continue;
					}
				}
			}

			// send the batch to the callback
			doPreProcess(detachedEvents, detachedEventCount);

			Thread.yield();

			// find a contiguous minimum and a maximum block
			final int rowCount = getRowCount();
			if (addsAt != null && addsAt.length >= rowCount) {
				for (int i = 0; i < addsAt.length; i++) {
					addsAt[i] = 0;
				}
			} else {
				addsAt = new int[rowCount];
			}

			int minAddIndex = Integer.MAX_VALUE, maxAddIndex = Integer.MIN_VALUE, minDeleteIndex = Integer.MAX_VALUE, maxDeleteIndex = Integer.MIN_VALUE, minUpdateIndex = Integer.MAX_VALUE, maxUpdateIndex = Integer.MIN_VALUE;

			for (int i = 0; i < detachedEventCount; i++) {
				switch (detachedEvents[i].getType()) {
					case DetachedEvent.ADD:
						if (detachedEvents[i].getMinIndex() == detachedEvents[i].getMaxIndex()) {
							// Adds at a row beyond the current row count are counted at row 0, so
							// they still extend the inserted range.
							if (detachedEvents[i].getMinIndex() < addsAt.length) {
								addsAt[detachedEvents[i].getMinIndex()]++;
							} else if (addsAt.length > 0) {
								addsAt[0]++;
							}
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

			Thread.yield();

			// Inserts, then deletes, then updates, each fired as one span from the lowest to the
			// highest index in the batch, including rows in between that no event touched.
			if (minAddIndex < Integer.MAX_VALUE && maxAddIndex > Integer.MIN_VALUE) {
				// After the decrement, each slot holds the extra adds at that row. E.g. three adds
				// at row 5 and one at row 7 leave 2 and 0, so the max grows by 2. Range adds are
				// not counted.
				int newRowsDuplicateIndex = 0;// extend the max index by the extra adds at an already added index
				for (int i = 0; i < addsAt.length; i++) {
					addsAt[i]--;
					newRowsDuplicateIndex += Math.max(0, addsAt[i]);
				}
				maxAddIndex += newRowsDuplicateIndex;

				fireTableRowsInserted(minAddIndex, maxAddIndex);
				Thread.yield();
			}

			if (minDeleteIndex < Integer.MAX_VALUE && maxDeleteIndex > Integer.MIN_VALUE) {
				fireTableRowsDeleted(minDeleteIndex, maxDeleteIndex);
				Thread.yield();
			}

			if (minUpdateIndex < Integer.MAX_VALUE && maxUpdateIndex > Integer.MIN_VALUE) {
				fireTableRowsUpdated(minUpdateIndex, maxUpdateIndex);
				Thread.yield();
			}

			// send the batch to the callback
			doPostProcess(detachedEvents, detachedEventCount);
			Thread.yield();

			try {
				// Events arriving during the sleep join the next batch.
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * Takes effect at the next batch boundary; a batch that has already passed the pause check
	 * still fires.
	 */
	public synchronized void pauseEvents() {
		paused = true;
		notifyAll();
	}

	public synchronized void resumeEvents() {
		paused = false;
		notifyAll();
	}

	/**
	 * Called with the batch before the table events are fired. Changes to the model here are not batched. Use with caution.
	 * 
	 * @param eventArrays
	 * @param parallelCount
	 */
	public abstract void doPreProcess(final DetachedEvent[] eventArrays, final int parallelCount);

	/**
	 * Called with the batch after the table events are fired. Do not change the model here; changes will be queued into a later batch. Use with caution.
	 * 
	 * @param eventArrays
	 * @param parallelCount
	 */
	public abstract void doPostProcess(final DetachedEvent[] eventArrays, final int parallelCount);

	/**
	 * Restarts processing after any Throwable. Events left in the batch that failed are not fired.
	 */
	public void run() {
		while (true) {
			try {
				process();
			} catch (Throwable t) {
				t.printStackTrace();// keep the run loop alive on any error
			}
		}

	}

	public void setSleepInterval(long sleepInterval) {
		this.sleepInterval = sleepInterval;
	}

	public static void main(String[] args) {

	}

}

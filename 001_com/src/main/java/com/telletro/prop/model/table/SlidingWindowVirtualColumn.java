/*
 * Delays another column's values by keeping a ring of per-row snapshots that a shared timer
 * refreshes. The timer task does nothing until the first getValueAt call resolves the named peer
 * column and records the model and peers. Each tick then writes a new snapshot into the next
 * bucket and points reads at the bucket after it, the oldest one. Reads and ticks synchronize on
 * the column instance.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.time.GlobalTimer;
import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerTask;

import java.util.Map;

import javax.swing.table.TableModel;

public class SlidingWindowVirtualColumn extends AbstractVirtualColumn implements VirtualColumn {

	private Object[][] buckets;

	private int timePeriod;

	void ensureSize(int rowCount) {
		// Grows every bucket to rowCount, keeping old values; buckets never shrink.
		if (buckets.length > 0 && buckets[0].length < rowCount) {
			Object[][] newBuckets = new Object[buckets.length][rowCount];
			for (int i = 0; i < buckets.length; i++)
				System.arraycopy(buckets[i], 0, newBuckets[i], 0, buckets[i].length);
			buckets = newBuckets;
		}
	}

	private TableModel model;
	private Map<String, VirtualColumn> peers;
	public boolean interestedIn(int index, VirtualColumn vc) {
		// Before resolution every change is reported as relevant.
		return resolved ? column.matches(index, vc) : true;
	}
	
	private class SlidingWindowTimerTask extends TimerTask {
		@Override
		public void run(Timer timer) {
			synchronized (SlidingWindowVirtualColumn.this) {
			if (resolved) {
				nextWriteBucket = (nextWriteBucket + 1) % buckets.length;
				int rowCount = model.getRowCount();
				ensureSize(rowCount);
				for (int i = 0; i < rowCount; i++)
					SlidingWindowVirtualColumn.this.buckets[nextWriteBucket][i] = column.getValueAt(model, peers, i);
				// With 4 buckets and write bucket 2, reads move to bucket 3, filled three ticks
				// earlier.
				nextReadBucket = (nextWriteBucket + buckets.length + 1) % buckets.length;
			}
			}
		}
	}

	@Override
	public void clear() {
		resolved = false;
		slidingWindowTimerTask.cancel();
		super.clear();
	}

	private final SlidingWindowTimerTask slidingWindowTimerTask = new SlidingWindowTimerTask();
	
	public VirtualColumn clone() throws CloneNotSupportedException {
		return new SlidingWindowVirtualColumn(getColumnName(), getRenderingHint(), columnName, buckets.length, timePeriod);
	}

	private boolean resolved;

	private String columnName;

	private PeerVirtualColumn column;

	private int nextReadBucket;

	private int nextWriteBucket;

	public SlidingWindowVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint, String columnName, Integer buckets, Integer timePeriod) {
		super(name, Object.class, renderingHint);
		this.columnName = columnName;
		this.buckets = new Object[buckets][0];
		this.timePeriod = timePeriod;
		// Ticks every timePeriod/buckets units by integer division, e.g. 1000 and 4 give 250.
		GlobalTimer.getInstance(true).scheduleAtFixedRate(slidingWindowTimerTask, 0L, timePeriod / buckets);
	}

	public synchronized Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
		if (!resolved) {
			column = new PeerVirtualColumn(model, peers, columnName);
			resolved = true;
		}
		this.model = model;
		this.peers = peers;
		return buckets.length > 0
				? (buckets[nextReadBucket].length > rowIndex ? buckets[nextReadBucket][rowIndex] : null) : null;
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {

	}

	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}

}

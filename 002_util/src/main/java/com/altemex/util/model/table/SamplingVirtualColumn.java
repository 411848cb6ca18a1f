/*
 * Turns another column of the table into a rolling history. A timer samples that peer column for
 * every row into a per-row circular buffer of bucketCount slots, and each row's cell returns a
 * live Samples view of its buffer. Sampling does nothing until the first getValueAt call resolves
 * the peer column and records the model and peers that the timer reads. After each tick the parent
 * is told that all rows changed, and clear stops the timer and unresolves the column.
 */
package com.altemex.util.model.table;

import com.altemex.util.time.GlobalTimer;
import com.altemex.util.time.Timer;
import com.altemex.util.time.TimerTask;

import java.util.Map;

import javax.swing.table.TableModel;

public class SamplingVirtualColumn
		extends AbstractVirtualColumn 
		implements VirtualColumn {
	/**
	 * Until resolved it claims interest in every column, because the peer it depends on is not yet
	 * known.
	 */
	@Override public boolean interestedIn(int index, VirtualColumn vc) {
		if (resolved) {
			return column.matches(index, vc);
		}
		return true;

	}
	private class SamplingTimerTask extends TimerTask {
		/**
		 * Advances the write slot before writing, so nextWriteBucket marks the newest sample after
		 * each tick.
		 */
		public void run(Timer timer) {
			if (!resolved) {
				return;
			}
			nextWriteBucket = (nextWriteBucket+1)%bucketCount;
			int rowCount = model.getRowCount();
			ensureSize(rowCount);
			for (int i=0;i<rowCount;i++) {
				buckets[i][nextWriteBucket] = column.getValueAt(model, peers, i);
			}
			nextReadBucket = (nextWriteBucket+bucketCount+1) %bucketCount;
			getParent().virtualColumnChanged(SamplingVirtualColumn.this, 0, Integer.MAX_VALUE);
		}
	}
  @Override public void clear() {
    resolved = false;
    samplingTimerTask.cancel();
    super.clear();
  }
	private final SamplingTimerTask samplingTimerTask = new SamplingTimerTask();  
	private boolean resolved;
	private String columnName;
	private Object[][] buckets;
	private Samples[] samples;
	private final int bucketCount;
	private int timePeriod;
	private PeerVirtualColumn column;
	private TableModel model;
	private Map<String, VirtualColumn> peers;
	private int nextReadBucket;
	private int nextWriteBucket;
	/**
	 * Grows but never shrinks. Existing rows keep their samples and Samples views, and only new
	 * rows get fresh views.
	 */
	void ensureSize(int rowCount) {
		if (buckets.length < rowCount) {
			Object[][] newBuckets = new Object[rowCount][bucketCount];
			Samples[] newSamples = new Samples[rowCount];
			for (int i=0;i<buckets.length;i++) {
				System.arraycopy(buckets[i], 0, newBuckets[i], 0, buckets[i].length);
				newSamples[i] = samples[i];
			}
			for (int i=buckets.length;i<newBuckets.length;i++) {
				newSamples[i] = new SamplesImpl(this, i);
			}
			buckets = newBuckets;
			samples = newSamples;
		}
	}
	
	public VirtualColumn clone() throws CloneNotSupportedException {
		return new SamplingVirtualColumn(getColumnName(), getRenderingHint(), columnName, bucketCount, timePeriod);
	}
	public SamplingVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint, String columnName, Integer buckets, Integer timePeriod) {
		super(name, Object.class, renderingHint);
		this.columnName = columnName;
		this.bucketCount = buckets;
		this.buckets = new Object[0][bucketCount];
		this.samples = new Samples[0];
		this.timePeriod = timePeriod;
		// The period is timePeriod divided by the bucket count, so one full ring spans about one
		// timePeriod: 60000 with 60 buckets samples every 1000.
		GlobalTimer.getInstance(true).scheduleAtFixedRate(samplingTimerTask, 0L, timePeriod / buckets);
	}
	public Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
		if (!resolved) {
			column = new PeerVirtualColumn(model, peers, columnName);
			resolved = true;
		}
		this.model = model;
		this.peers = peers;
		// Returns the view object, not a value. Rows beyond the sampled size give null.
		return samples.length > rowIndex ? samples[rowIndex] : null;
	}
	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}
	public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {}

	/**
	 * Reads the owning column's fields at call time, so one instance per row stays valid across
	 * ticks and array growth.
	 */
	private static class SamplesImpl implements Samples {
		private final SamplingVirtualColumn column;
		private final int row;
		private final StringBuilder sb = new StringBuilder();
		
		public SamplesImpl(SamplingVirtualColumn column, int row) {
			this.column = column;
			this.row = row;
		}
		public int getEnd() {
			return column.nextWriteBucket;
		}

		/**
		 * The slot after the newest holds the oldest sample: with 4 buckets and newest slot 1,
		 * toString walks 2, 3, 0, then 1.
		 */
		public int getStart() {
			return (column.nextWriteBucket+1) % column.bucketCount;
		}

		public Object[] getValues() {
			return column.buckets[row];
		}
		@Override public String toString() {
			int start = getStart();
			int end = getEnd();
			Object[] vals = getValues();
			// The builder is reused per instance and must be emptied first.
			sb.delete(0, sb.length());
			int i = start;
			while (i != end) {
				sb.append(vals[i]);
				sb.append(" ");
				i = (i+1) % column.bucketCount;
			}
			sb.append(vals[i]);
			return sb.toString();
		}
	}
}

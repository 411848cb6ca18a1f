/*
 * Keeps a moving average per row of one peer column by sampling it on a timer. The constructor
 * schedules a task on the global timer at a fixed rate of samplePeriod. Each run feeds every row's
 * current value into that row's Distribution, created with the given bucket count. getValueAt
 * binds the peer column on first use and captures the model and peers that the task reads.
 * Sampling therefore begins only after the first read, and each read returns the row's current
 * average.
 */
package com.telletro.prop.model.table;

import com.telletro.prop.math.Distribution;
import com.telletro.prop.math.RTDistributionImpl;
import com.telletro.prop.time.GlobalTimer;
import com.telletro.prop.time.Timer;
import com.telletro.prop.time.TimerTask;

import java.util.Map;

import javax.swing.table.TableModel;

public class MovingAverageVirtualColumn extends AbstractVirtualColumn implements VirtualColumn {
	public boolean interestedIn(int index, VirtualColumn vc) {
		if (resolved) {
			return column.matches(index, vc);
		}

		// Until the peer is bound, every column counts as a dependency.
		return true;
	}

	private class MovingAverageTimerTask extends TimerTask {
		@Override
		public void run(Timer timer) {
			if (resolved) {
				int rowCount = model.getRowCount();

				ensureSize(rowCount);

				for (int i = 0; i < rowCount; i++) {
					distros[i].newPoint(column.getValueAt(model, peers, i));
				}
			}
		}
	}

	@Override
	public void clear() {
		// Cancelling the task stops sampling, and nothing in this class reschedules it.
		resolved = false;
		movingAverageTimerTask.cancel();
		super.clear();
	}

	private final MovingAverageTimerTask movingAverageTimerTask = new MovingAverageTimerTask();
	private boolean resolved;
	private String columnName;
	private Distribution[] distros;
	private final int buckets;
	private final long samplePeriod;
	private PeerVirtualColumn column;
	private TableModel model;
	private Map<String, VirtualColumn> peers;

	/**
	 * Ensure size
	 * 
	 * @param rowCount
	 *            the number of rows to ensure
	 */
	void ensureSize(int rowCount) {
		// Grows only to the exact row count and keeps existing distributions with their history.
		// For example, going from 3 to 5 rows adds fresh distributions at indices 3 and 4.
		if (distros.length < rowCount) {
			Distribution[] newDistros = new Distribution[rowCount];

			System.arraycopy(distros, 0, newDistros, 0, distros.length);

			for (int i = distros.length; i < rowCount; i++) {
				newDistros[i] = new RTDistributionImpl(buckets);
			}

			distros = newDistros;
		}
	}

	@Override
	public VirtualColumn clone() throws CloneNotSupportedException {
		return new MovingAverageVirtualColumn(getColumnName(), getRenderingHint(), columnName, buckets, samplePeriod);
	}

	public MovingAverageVirtualColumn(String name, RenderableTableModel.ColumnType renderingHint, String columnName, Integer buckets, Long samplePeriod) {
		super(name, Object.class, renderingHint);

		this.columnName = columnName;
		this.distros = new Distribution[0];
		this.samplePeriod = samplePeriod;
		this.buckets = buckets;

		GlobalTimer.getInstance(true).scheduleAtFixedRate(movingAverageTimerTask, 0L, samplePeriod.longValue());
	}

	public Object getValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex) {
		if (!resolved) {
			column = new PeerVirtualColumn(model, peers, columnName);

			resolved = true;
		}

		this.model = model;
		this.peers = peers;

		// Rows past the distribution array, which the timer has not yet sampled, read as null.
		return distros.length > rowIndex ? (Double) distros[rowIndex].getAverage() : null;
	}

	public boolean isCellEditable(Map<String, VirtualColumn> peers, int rowIndex) {
		return false;
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> peers, int rowIndex, Object value) {
		// do nothing
	}
}

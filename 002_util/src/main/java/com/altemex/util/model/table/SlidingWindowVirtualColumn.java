/*
 * Keeps a delayed copy of a peer column: a shared timer samples every row of it into a ring of
 * buckets, and reads return the oldest bucket. The peer column, model and peers are captured on
 * the first read, so sampling stays idle until then; reads and the timer task lock the same
 * instance.
 */
package com.altemex.util.model.table;

import com.altemex.util.time.GlobalTimer;
import com.altemex.util.time.Timer;
import com.altemex.util.time.TimerTask;

import java.util.Map;

import javax.swing.table.TableModel;

public class SlidingWindowVirtualColumn extends AbstractVirtualColumn
		implements VirtualColumn {

	/**
	 * Before resolution it claims interest in every column, since the peer is not yet known.
	 */
	public boolean interestedIn( final int index, final VirtualColumn vc ) {
		if( resolved ) {
			return this.column.matches( index, vc );
		}
		return true;
	}

	private class SlidingWindowTimerTask extends TimerTask {
		@Override
		public void run( final Timer timer ) {
			synchronized( SlidingWindowVirtualColumn.this ) {
			if( resolved ) {
				nextWriteBucket = ( nextWriteBucket + 1 ) % buckets.length;
				final int rowCount = model.getRowCount();
				ensureSize( rowCount );
				for( int i = 0 ; i < rowCount ; i++ ) {
					buckets[nextWriteBucket][i] = column.getValueAt( model,
							peers, i );
				}
				// Reads use the bucket written next, which is the oldest: with 4 buckets and write
				// bucket 2, reads use bucket 3. Until the ring wraps, that bucket may be empty and
				// reads give null.
				nextReadBucket = ( nextWriteBucket + buckets.length + 1 )
						% buckets.length;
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
	private boolean resolved;
	private String columnName;
	private Object[][] buckets;
	private int timePeriod;
	private PeerVirtualColumn column;
	private TableModel model;
	private Map<String, VirtualColumn> peers;
	private int nextReadBucket;
	private int nextWriteBucket;

	/**
	 * Grows each bucket to rowCount slots, keeping old samples; buckets never shrink.
	 */
	void ensureSize( final int rowCount ) {
		if( this.buckets.length > 0 && this.buckets[0].length < rowCount ) {
			final Object[][] newBuckets = new Object[this.buckets.length][rowCount];
			for( int i = 0 ; i < this.buckets.length ; i++ ) {
				System.arraycopy( this.buckets[i], 0, newBuckets[i], 0,
						this.buckets[i].length );
			}
			this.buckets = newBuckets;
		}
	}

	public boolean isCellEditable( final Map<String, VirtualColumn> peers,
			final int rowIndex ) {
		return false;
	}

	@Override
	public void setValueAt( final TableModel model,
			final Map<String, VirtualColumn> peers, final int rowIndex,
			final Object value ) {
	}

	@Override
	public VirtualColumn clone() throws CloneNotSupportedException {
		// The copy schedules its own timer task and starts with empty buckets.
		return new SlidingWindowVirtualColumn( getColumnName(),
				getRenderingHint(), this.columnName, this.buckets.length,
				this.timePeriod );
	}

	public SlidingWindowVirtualColumn( final String name,
			final RenderableTableModel.ColumnType renderingHint, final String columnName,
			final Integer buckets, Integer timePeriod ) {

		super( name, Object.class, renderingHint );

		this.columnName = columnName;
		this.buckets = new Object[buckets][0];
		this.timePeriod = timePeriod;
		// The sampling interval is the period split across buckets by integer division: 1000 over
		// 4 buckets samples every 250.
		GlobalTimer.getInstance( true ).scheduleAtFixedRate(
				slidingWindowTimerTask, 0L, timePeriod / buckets );
	}

	public synchronized Object getValueAt( final TableModel model,
			final Map<String, VirtualColumn> peers, final int rowIndex ) {
		if( !resolved ) {
			this.column = new PeerVirtualColumn( model, peers, this.columnName );
			resolved = true;
		}
		// The latest model and peers are kept for the timer task to sample.
		this.model = model;
		this.peers = peers;
		return this.buckets.length > 0 ? ( this.buckets[nextReadBucket].length > rowIndex ? this.buckets[nextReadBucket][rowIndex]
				: null ) : null;
	}
}

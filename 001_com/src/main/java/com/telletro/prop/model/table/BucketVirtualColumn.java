/*
 * Maps the value of one peer column to a bucket value through sorted break points. A row value
 * below the first break point it is smaller than takes that break point's value; a value at or
 * above every break point takes the extra last value. The peer is found by name on the first
 * getValueAt, and until then interestedIn treats every column as relevant. The column is
 * read-only, and its class is taken from the first bucket value.
 */
package com.telletro.prop.model.table;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.swing.table.TableModel;

public class BucketVirtualColumn extends AbstractVirtualColumn implements VirtualColumn {

	private final Object[] breakPoints;
	private final Object[] breakPointValues;
	private boolean resolved = false;
	private PeerVirtualColumn peer;

	@Override
	public boolean interestedIn(int colIdx, VirtualColumn vc) {
		if (resolved) {
			return peer.matches(colIdx, vc);
		} else {
			return true;
		}
	}

	@Override
	public VirtualColumn clone() throws CloneNotSupportedException {
		return new BucketVirtualColumn(getColumnName(), getRenderingHint(), peerName, breakPoints, breakPointValues);
	}

	/**
	 * Kept so clones can resolve their own peer from the same name.
	 */
	private String peerName;

	public BucketVirtualColumn(String colName, RenderableTableModel.ColumnType renderHint, String peerName, Object[] breakPoints, Object[] breakPointValues) {
		// Runs before the argument checks, so a null values array gives Object.class here and then
		// fails the check below.
		super(colName, (breakPointValues != null && breakPointValues.length > 0 ? breakPointValues[0].getClass() : Object.class), renderHint);
		if (breakPoints == null) throw new IllegalArgumentException("null breakPoints");	
		if (breakPointValues == null) throw new IllegalArgumentException("null breakPointValues");
		// There must be exactly one more value than break points, the last value covering
		// everything at or above the highest break point.
		if (1 + breakPoints.length != breakPointValues.length) {
			throw new IllegalArgumentException("breakPoints.length != breakPointValues.length");
		}
		this.breakPoints = new Object[breakPoints.length];
		this.breakPointValues = new Object[breakPointValues.length];
		this.peerName = peerName;
		System.arraycopy(breakPoints, 0, this.breakPoints, 0, breakPoints.length);
		System.arraycopy(breakPointValues, 0, this.breakPointValues, 0, breakPointValues.length);
		// Sorts an index array rather than the break points themselves, so each value moves with
		// its break point; the final value lies outside the sorted range and stays last. For
		// example, points {10, 5} with values {A, B, C} become {5, 10} with {B, A, C}.
		Integer[] order = new Integer[breakPoints.length];
		for (int i=0; i<order.length; i++) order[i] = i;
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return ((Comparable) breakPoints[a]).compareTo(breakPoints[b]);
			}
		});
		for (int i=0; i<order.length; i++) {
			this.breakPoints[i] = breakPoints[order[i]];
			this.breakPointValues[i] = breakPointValues[order[i]];
		}
	}

	public Object getValueAt(TableModel model, Map<String, VirtualColumn> virtualColumns, int row) {

		if (!resolved) {
			peer = new PeerVirtualColumn(model, virtualColumns, peerName);
			resolved = true;
		}

		Object o = peer.getValueAt(model, virtualColumns, row);
		if (o == null) {
			return null;
		} else {
			if (o instanceof Comparable) {
				// With points {5, 10} and values {B, A, C}: 3 gives B, 7 gives A, 10 and 12 give
				// C.
				for (int i=0; i<breakPoints.length; i++) {
					if (((Comparable) o).compareTo(breakPoints[i]) < 0) {
						return breakPointValues[i];
					}
				}
				return breakPointValues[breakPointValues.length-1];
			} else {
				// A value that is not Comparable is passed through unchanged, so the cell may not
				// match the declared column class.
				return o;
			}
		}

	}

	public boolean isCellEditable(Map<String, VirtualColumn> virtualColumns, int row) {
		return false; 
	}

	public void setValueAt(TableModel model, Map<String, VirtualColumn> virtualColumns, int row, Object aValue) {
		; // no-op
	}

}

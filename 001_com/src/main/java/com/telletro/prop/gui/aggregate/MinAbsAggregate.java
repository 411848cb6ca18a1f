/*
 * Tracks the smallest absolute value in a group without keeping state, returning doubles; a
 * removal either keeps the current minimum or returns null when the new minimum cannot be known.
 */
package com.telletro.prop.gui.aggregate;

/**
 * MIN ABS:smallest absolute value within the range. Each value must be a Number object
 */
public class MinAbsAggregate implements Aggregate {
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		if (oldValue==null) return Math.abs(((Number)baseCase).doubleValue());
		if (baseCase!=null) {
			double vBaseCase = Math.abs(((Number)baseCase).doubleValue());
			double vOldValue = Math.abs(((Number)oldValue).doubleValue());
			// Example: minimum 2 with 5 removed stays 2.0; removing 2, or any value of equal or
			// smaller size, returns null.
			if (vBaseCase<vOldValue) return (double)vBaseCase;
			// otherwise we don't know what the new min is:
			return null;
		}
		return null;
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		// Comparison is on absolute values, so a baseCase of -3 and a newValue of 2 give 2.0.
		if (newValue==null && baseCase==null) return null;
		if (newValue==null) return Math.abs(((Number)baseCase).doubleValue());
		if (baseCase!=null) {
			double v1 = Math.abs(((Number)baseCase).doubleValue());
			double v2 = Math.abs(((Number)newValue).doubleValue());
			if (v1<=v2) return v1;
			return v2;
		}
		return Math.abs(((Number)newValue).doubleValue());
	}

	@Override
	public Class resultClass() {
		return Object.class;
	}

	@Override
	public void reset() {  }

	@Override
	public int getStyle() { return 16384; }

	@Override
	public String toString() { 
		return "Abs Min";
	}

}

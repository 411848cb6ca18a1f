package com.telletro.prop.gui.aggregate;

/**
 * MIN:minimum value within the range. Each value must be Comparable
 */
public class MinAggregate implements Aggregate {
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		if (oldValue==null) return baseCase;
		if (baseCase!=null) {
			int val = ((Comparable)baseCase).compareTo(oldValue);
			// Removing a value equal to or above the min keeps it; only a smaller one gives null.
			if (val<=0) return baseCase;
			// otherwise we don't know what the new min is:
			return null;
		}
		return null;
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		if (newValue==null) return baseCase;
		if (baseCase!=null) {
			// Values must be mutually Comparable; on a tie the current value is kept.
			int val = ((Comparable)baseCase).compareTo(newValue);
			if (val<=0) return baseCase;
			return newValue;
		}
		// The first non-null value becomes the min.
		return newValue;
	}

	@Override
	public Class resultClass() {
		return Object.class;
	}

	@Override
	public void reset() {  }

	@Override
	public int getStyle() { return 16; }

	@Override
	public String toString() { 
		return "Minimum";
	}

}

package com.telletro.prop.gui.aggregate;

/**
 * call this when you want to force the column to not be aggregated
 *
 */
public class NoneAggregate implements Aggregate {
	/**
	 * Both directions always return null, so the aggregated cell is always null.
	 */
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		return null;
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		return null;
	}

	@Override
	public Class resultClass() {
		return Object.class;
	}
	@Override
	public void reset() {  }

	@Override
	public int getStyle() { return 1024; }

	@Override
	public String toString() { 
		return "None";
	}

}

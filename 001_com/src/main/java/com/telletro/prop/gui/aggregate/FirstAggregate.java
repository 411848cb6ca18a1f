package com.telletro.prop.gui.aggregate;

/**
 * first non-null in group by
 *
 */
public class FirstAggregate implements Aggregate {

	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		if (baseCase!=null) {
			if (baseCase.equals(oldValue)) return null; // if first changes, this value is no longer accurate
			return baseCase;
		}
		return null; // first is null, cannot aggregate
	}

	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		return (baseCase==null)?newValue:baseCase;
	}

	@Override
	public Class resultClass() {
		return Object.class;
	}

	@Override
	public void reset() {  }

	@Override
	public int getStyle() { return 4; }

	@Override
	public String toString() { 
		return "First";
	}

}

package com.telletro.prop.gui.aggregate;

/**
 * last non-null in group by
 *
 */
public class LastAggregate implements Aggregate {

	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		if (baseCase!=null) {
			if (baseCase.equals(oldValue)) return null; // if last changes, this value is no longer accurate
			return baseCase;
		}
		return null; // last is null, cannot aggregate
	}

	/**
	 * A null newValue keeps the current value, so the latest non-null wins.
	 */
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		return (newValue==null)?baseCase:newValue;
	}

	@Override
	public Class resultClass() {
		return Object.class;
	}

	/**
	 * Stateless, so reset has nothing to clear.
	 */
	@Override
	public void reset() {  }

	@Override
	public int getStyle() { return 64; }

	@Override
	public String toString() { 
		return "Last";
	}

}

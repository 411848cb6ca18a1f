package com.telletro.prop.gui.aggregate;

/**
 * takes the average of the absolute values of the range. Each value must be a Number object
 */

public class StdevAbsAggregate extends AverageAggregate {

	/**
	 * Only the absolute-mean arithmetic of AverageAggregate is used; label and style equal
	 * AvgAbsAggregate's.
	 */
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		if (oldValue==null) return baseCase;
		if (baseCase== null) return oldValue;
		return super.deAggregate(Math.abs(((Number)baseCase).doubleValue()), Math.abs(((Number)oldValue).doubleValue()), rowKey);
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		// Unlike AvgAbsAggregate, a null newValue returns baseCase without seeding the running
		// state.
		if (newValue==null) return baseCase;
		if (baseCase== null) return newValue;
		return super.aggregate(Math.abs(((Number)baseCase).doubleValue()), Math.abs(((Number)newValue).doubleValue()), rowKey);
	}
	@Override
	public int getStyle() {
		return 8192;
	}
	@Override
	public String toString() { 
		return "Abs Avg";
	}



}

/*
 * Averages absolute values by passing both arguments through Math.abs before handing them to the
 * superclass's running average.
 */
package com.telletro.prop.gui.aggregate;

public class AvgAbsAggregate extends AverageAggregate {
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		// A null oldValue leaves the result as is; a null baseCase returns oldValue itself without
		// touching the sums.
		if (oldValue==null) return baseCase;
		if (baseCase == null) return oldValue;
		return super.deAggregate(Math.abs(((Number)baseCase).doubleValue()), Math.abs(((Number)oldValue).doubleValue()), rowKey);
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		// With a null newValue the superclass uses baseCase only when seeding a new key; a null
		// baseCase returns newValue raw, not its absolute value, and records nothing.
		if (newValue==null) return baseCase == null ? null : super.aggregate(Math.abs(((Number)baseCase).doubleValue()), null, rowKey);
		if (baseCase == null) return newValue;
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

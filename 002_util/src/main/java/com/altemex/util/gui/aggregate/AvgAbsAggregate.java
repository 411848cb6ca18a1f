/*
 * Averages absolute values by turning basecase and the added or removed value into Math.abs
 * doubles before passing them to AverageAggregate.
 */
package com.altemex.util.gui.aggregate;

public class AvgAbsAggregate extends AverageAggregate {

	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
	    if (oldAdd == null) return basecase;
	    if (basecase == null) return oldAdd;
		return super.deAggregate(Math.abs(((Number)basecase).doubleValue()), 
                                 Math.abs(((Number)oldAdd).doubleValue()), 
                                 key);
	}
	/**
	 * A null basecase seeds with |newAdd| through the basecase slot, which is the only one the
	 * parent reads for a new key; a null newAdd returns basecase and leaves the running sum alone.
	 */
	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
	    if (newAdd == null) return basecase;
	    if (basecase == null) return super.aggregate(Math.abs(((Number)newAdd).doubleValue()), null, key);
		return super.aggregate(Math.abs(((Number)basecase).doubleValue()), 
	                           Math.abs(((Number)newAdd).doubleValue()), 
	                           key);
	}
 	public int getStyle() { 
	    return 8192;
	}
	public String toString() { return "Abs Avg"; }
}

/*
 * Checks that every row merged into a group holds the same value and returns that value. It throws
 * IllegalStateException when two non-null values differ, and a null on either side is ignored.
 * Double and Float pairs are compared by their Formats.formatDecimal text, with 2 as the precision
 * argument; other types use equals.
 */
package com.altemex.util.gui.aggregate;

import com.altemex.util.Formats;

public class GroupByAggregate implements Aggregate {
	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
		return null;
	}
	/**
	 * Rounds to a multiple of 0.001: 2.3456 becomes round(2345.6 + 0.000001) = 2346, which times
	 * 0.001 is about 2.346.
	 */
	private static final double penny(double d) {
	    return 0.001* Math.round(0.000001 + d/0.001);
	}
	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
		Object val = basecase;
		if (basecase == null) {
			val = newAdd;
		} else if (newAdd == null) {
		    // just keep val
		} else {
		    boolean match = false;
			// doubles and floats are compared at two decimal places.
		    if (basecase instanceof Double || basecase instanceof Float) {
		        if (newAdd instanceof Double || newAdd instanceof Float) {
		            double d1 = ((Number)basecase).doubleValue();
		            String s1 = Formats.formatDecimal(d1, 2);
		            String s2 = Formats.formatDecimal(((Number)newAdd).doubleValue(), 2);
			        if (s1.equals(s2)) {
					    match = true;
					    val = penny(d1);  // leave with an edited value
			        } else {
 			            throw new IllegalStateException("Cannot aggregate two rows with differing values:" 
		                      + basecase + "," + newAdd + " represented as " + s1 + ", " + s2);
			        }
		        }
		    } 
	        // A Double base with an Integer add, such as 1.0 and 1, skips the decimal check and
	        // fails equals, so it throws.
	        if (! match) {
	            //maybe int or string.
	            if (! basecase.equals(newAdd)) {
 		            throw new IllegalStateException(
 		                "Cannot aggregate two rows with differing values:"   + basecase + "," + newAdd);
	            }
	        }
		} 
		return val;
	}

	public Class resultClass(){
		return Object.class;
	}

	public void reset(){}

	public int getStyle() { 
	    return 1;
	}
	public String toString() { return "Group By"; }
	
}

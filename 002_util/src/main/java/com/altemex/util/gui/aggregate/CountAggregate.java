/*
 * Counts aggregate calls per key in a map, whatever the values are, and counts down on
 * deAggregate.
 */
package com.altemex.util.gui.aggregate;

import java.util.HashMap;
import java.util.Map;

public class CountAggregate implements Aggregate {
	private final Map<Object, Integer> rows = new HashMap<Object, Integer>();
	
	/**
	 * A key never seen before is stored and returned as 0; a seen key drops by one, so 3 becomes
	 * 2.
	 */
	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
		   Integer n = rows.get(key);
		   rows.put(key, n = n == null ? 0 : n - 1);
		   return n;
	}
	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
	   Integer n = rows.get(key);
	   rows.put(key, n = n == null ? 1 : n + 1);
	   return n;
	}
	
	public Class resultClass(){ return Number.class; }
	
	public void reset(){ rows.clear(); }
	
	public int getStyle() { 
	    return 8;
	}
	public String toString() { return "Count"; }

}

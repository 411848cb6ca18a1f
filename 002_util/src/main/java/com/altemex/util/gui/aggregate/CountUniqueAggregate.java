/*
 * Counts distinct non-null values per key with one HashSet per key, so equality follows the
 * values' equals and hashCode.
 */
package com.altemex.util.gui.aggregate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CountUniqueAggregate implements Aggregate {
	Map<Object,Set<Object>> values = new HashMap<Object,Set<Object>>();
	/**
	 * A null oldAdd or an unseen key returns basecase. Otherwise the value leaves the set even if
	 * other rows still hold it, and the new size is returned.
	 */
	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
	    if (oldAdd == null) return basecase;
	    Set<Object> s = this.values.get(key);
	    if (s == null) return basecase;
	    if (oldAdd != null) s.remove(oldAdd);
	    return s.size();
	}
	/**
	 * A null newAdd returns null and leaves the set alone. Example: adding A, B, A gives sizes 1,
	 * 2, 2.
	 */
	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
	    if (newAdd == null) return null;
	    Set<Object> s = this.values.get(key);
	    if (s == null) {
	        s = new HashSet<Object> ();
	        this.values.put(key, s);
	    }
	    if (newAdd != null) s.add(newAdd);
	    return s.size();
	}
	
	public Class resultClass(){ return Number.class; }
	
	public void reset(){ values.clear(); }
    public int getStyle() { 
   	    return 128;
   	}
    
	public String toString() { return "Count Unique"; }
}

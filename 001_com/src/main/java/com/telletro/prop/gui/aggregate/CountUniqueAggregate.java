/*
 * Counts distinct non-null values per row key, keeping both the set of values and how many times
 * each occurs, so a removal only drops a value once its last occurrence goes.
 */
package com.telletro.prop.gui.aggregate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CountUniqueAggregate implements Aggregate {

	/**
	 * Distinct values per row key; the set's size is the result.
	 */
	Map<Object,Set<Object>> values = new HashMap<Object,Set<Object>>();
	/**
	 * Occurrence count of each value per row key.
	 */
	private Map<Object,Map<Object,Integer>> counts = new HashMap<Object,Map<Object,Integer>>();
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		if (oldValue==null) return baseCase;
		Set<Object> s = values.get(rowKey);
		if (s==null) return baseCase;
		if (oldValue!=null) {
			Map<Object,Integer> c = counts.get(rowKey);
			Integer n = c==null ? null : c.get(oldValue);
			// Example: after adding a, a, b the set is {a, b}; removing a once lowers its count to
			// 1 and leaves size 2, removing it again drops it and gives 1.
			if (n!=null && n>1) c.put(oldValue, n-1);
			else {
				s.remove(oldValue);
				if (c!=null) c.remove(oldValue);
			}
		}
		return s.size();
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		// On the first call for a key a null newValue falls back to baseCase; when newValue is
		// present, baseCase is not added.
		if (newValue==null && !values.containsKey(rowKey)) newValue = baseCase;
		if (newValue==null) return null;
		Set<Object> s = values.get(rowKey);
		if (s==null) {
			s = new HashSet<Object>();
			values.put(rowKey, s);
		}
		if (newValue!=null) {
			s.add(newValue);
			Map<Object,Integer> c = counts.get(rowKey);
			if (c==null) {
				c = new HashMap<Object,Integer>();
				counts.put(rowKey, c);
			}
			Integer n = c.get(newValue);
			c.put(newValue, n==null ? 1 : n+1);
		}
		return s.size();
	}
	@Override
	public Class resultClass() { return Number.class;}
	@Override
	public void reset() { values.clear(); counts.clear(); }
	@Override
	public int getStyle() { return 128; }
	@Override
	public String toString() { 
		return "Count Unique";
	}

}

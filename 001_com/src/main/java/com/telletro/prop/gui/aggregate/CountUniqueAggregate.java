package com.telletro.prop.gui.aggregate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CountUniqueAggregate implements Aggregate {

	Map<Object,Set<Object>> values = new HashMap<Object,Set<Object>>();
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		if (oldValue==null) return baseCase;
		Set<Object> s = values.get(rowKey);
		if (s==null) return baseCase;
		if (oldValue!=null) s.remove(oldValue);
		return s.size();
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		if (newValue==null && !values.containsKey(rowKey)) newValue = baseCase;
		if (newValue==null) return null;
		Set<Object> s = values.get(rowKey);
		if (s==null) {
			s = new HashSet<Object>();
			values.put(rowKey, s);
		}
		if (newValue!=null) s.add(newValue);
		return s.size();
	}
	@Override
	public Class resultClass() { return Number.class;}
	@Override
	public void reset() { values.clear(); }
	@Override
	public int getStyle() { return 128; }
	@Override
	public String toString() { 
		return "Count Unique";
	}

}

/*
 * Counts rows per row key, ignoring the values themselves.
 */
package com.telletro.prop.gui.aggregate;

import java.util.HashMap;
import java.util.Map;

/**
 * COUNT:the number of rows within the aggregation bucket
 */
public class CountAggregate implements Aggregate {
	/**
	 * Current row count per row key, cleared by reset.
	 */
	private final Map<Object, Integer> rows = new HashMap<Object, Integer>();
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		Integer n = rows.get(rowKey);
		// An unseen key becomes 0 on removal and 1 on addition, so three additions then one
		// removal yield 1, 2, 3, then 2.
		rows.put(rowKey, n = n == null ? 0 : n - 1);
		return n;
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		Integer n = rows.get(rowKey);
		rows.put(rowKey, n = n == null ? 1 : n + 1);
		return n;
	}
	@Override
	public Class resultClass() { return Number.class;}
	@Override
	public void reset() { rows.clear(); }
	@Override
	public int getStyle() { return 8; }
	@Override
	public String toString() { 
		return "Count";
	}
    
}

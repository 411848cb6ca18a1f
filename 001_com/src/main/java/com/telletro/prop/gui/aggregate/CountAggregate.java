package com.telletro.prop.gui.aggregate;

/**
 * COUNT:the number of rows within the aggregation bucket
 */
public class CountAggregate implements Aggregate {
	private int rows = 0;
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		this.rows--;
		return rows;
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		this.rows++;
		return rows;
	}
	@Override
	public Class resultClass() { return Number.class;}
	@Override
	public void reset() { rows=0; }
	@Override
	public int getStyle() { return 8; }
	@Override
	public String toString() { 
		return "Count";
	}
    
}

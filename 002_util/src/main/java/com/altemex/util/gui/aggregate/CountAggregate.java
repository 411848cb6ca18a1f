package com.altemex.util.gui.aggregate;

public class CountAggregate implements Aggregate {
	private int rows = 0;
	
	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
		   rows--;
		   return rows;
	}
	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
	   rows++;
	   return rows;
	}
	
	public Class resultClass(){ return Number.class; }
	
	public void reset(){ rows = 0; }
	
	public int getStyle() { 
	    return 8;
	}
	public String toString() { return "Count"; }

}

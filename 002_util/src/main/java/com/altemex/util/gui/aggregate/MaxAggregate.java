/*
 * Tracks the maximum through Comparable.compareTo on basecase, so the values must be comparable
 * with each other, or a ClassCastException follows.
 */
package com.altemex.util.gui.aggregate;

public class MaxAggregate implements Aggregate {
	/**
	 * Removal keeps basecase when it is at least the removed value, ties included, and returns
	 * null when the removed value was larger.
	 */
	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
		if (oldAdd == null) return basecase;
		if (basecase != null) {
	 	    int val = ((Comparable)basecase).compareTo(oldAdd);
	        if (val >= 0) {
	            return basecase;
	        } else {
	            return null;
	        }
	    } else {
	    	return null;
	    }		
	}
	/**
	 * Ties keep basecase, and a null on one side yields the other value.
	 */
	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
	    if (newAdd == null) return basecase;
		if (basecase != null) {
	    	int val = ((Comparable)basecase).compareTo(newAdd);
	 	    if (val >= 0) {
	 	        return basecase;
	 	    } else {
	 	        return newAdd;
	 	    }
	     } else {
	    	return newAdd;
	    }  
	}

	public Class resultClass(){
		return Object.class;
	}
	
	public void reset(){}

	public int getStyle() { 
	    return 32;
	}

	public String toString() { return "Maximum"; }
}

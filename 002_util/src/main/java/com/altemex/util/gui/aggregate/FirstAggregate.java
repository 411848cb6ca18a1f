/*
 * Keeps the first non-null value aggregated: later additions are ignored, and removing the held
 * value clears it to null.
 */
package com.altemex.util.gui.aggregate;

public class FirstAggregate implements Aggregate {
	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
	   	if (basecase != null) {
    		// Equality, not identity, decides removal; e.g. with "a" held, removing "a" gives null
    		// and removing "b" keeps "a".
    		if (basecase.equals(oldAdd)) {
    			return null;
    		} else {
    			return basecase;
    		}
    	} else {
    		return null;
    	}
	}
	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
		return (basecase == null) ? newAdd : basecase;
	}

	public Class resultClass(){
		return Object.class;
	}
	
	public void reset(){}

	public int getStyle() { 
	    return 4;
	}

	public String toString() { return "First"; }
}

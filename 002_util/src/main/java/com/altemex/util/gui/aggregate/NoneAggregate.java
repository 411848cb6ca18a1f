/*
 * Produces no value: aggregate and deAggregate return null for any input, and there is no state to
 * reset.
 */
package com.altemex.util.gui.aggregate;

public class NoneAggregate implements Aggregate {
    
	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
		return null;
	}

	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
		return null;
	}
    public int getStyle() { 
         return 1024;
    }
    public String toString() { return "None"; }
    public void reset(){}
    
    public Class resultClass(){
    	return Object.class;
    }

}

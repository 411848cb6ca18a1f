/*
 * Returns the shared value while every merged value equals it, and null once two differ. A null
 * newAdd keeps basecase. A null basecase stays null, so after the first mismatch the result
 * remains null. Removal returns null.
 */
package com.altemex.util.gui.aggregate;

public class OneOrManyAggregate implements Aggregate {
    public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
        return null;
    }
    public Object aggregate(final Object basecase, final Object newAdd, final Object key){
        if (basecase == null) return null;
        if (newAdd == null) return basecase;
        if (basecase.equals(newAdd)) return basecase;
        return null;
    }

    public void reset(){}
    
    public Class resultClass(){
    	return Object.class;
    }
    public int getStyle() { 
       return 512;
    }
    public String toString() { return "One Or Many"; }

}

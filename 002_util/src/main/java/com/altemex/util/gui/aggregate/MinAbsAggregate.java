/*
 * Tracks the smallest absolute value as a Double, holding no state, and compares Math.abs of each
 * value's double.
 */
package com.altemex.util.gui.aggregate;

public class MinAbsAggregate implements Aggregate {
	/**
	 * A null oldAdd returns |basecase|. Otherwise the base is kept only when it is strictly
	 * smaller than |oldAdd|: base 2 with old -5 gives 2.0, and base 3 with old 3 gives null, since
	 * no other value is held.
	 */
	public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
	   	if (oldAdd == null) return  basecase == null ? null : (Object) Math.abs(((Number)basecase).doubleValue());
		if (basecase != null) {
	 	    double vBaseCase =  Math.abs(((Number)basecase).doubleValue());
	 	    double vOldValue =  Math.abs(((Number)oldAdd).doubleValue());
	        if (vBaseCase < vOldValue) {
	            return vBaseCase;
	        } else {
	            return null;
	        }
	    } else {
	    	return null;
	    }		
	}
	/**
	 * Ties keep the base; base -6 with add 2 gives 2.0, and a lone value comes back as its
	 * absolute value.
	 */
	public Object aggregate(final Object basecase, final Object newAdd, final Object key){
	   	if (newAdd == null) return  basecase == null ? null : (Object) Math.abs(((Number)basecase).doubleValue());
		if (basecase != null) {
	    	double v1 =  Math.abs(((Number)basecase).doubleValue());
	    	double v2 =  Math.abs(((Number)newAdd).doubleValue());
	 	    if (v1 <= v2) {
	 	        return v1;
	 	    } else {
	 	        return v2;
	 	    }
	     } else {
	    	 return  Math.abs(((Number)newAdd).doubleValue());
	    }  
	}
	
	public Class resultClass(){
		return Object.class;
	}
	
	public void reset(){}
	
	public int getStyle() { 
	    return 16384;
	}

	public String toString() { return "Abs Min"; }

}

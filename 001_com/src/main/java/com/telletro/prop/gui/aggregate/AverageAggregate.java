/*
 * Keeps a running sum and count for each row key and returns their quotient as the group average,
 * updating it one value at a time as rows are added or removed. Subclasses can filter values
 * through acceptValue or transform them before calling in.
 */
package com.telletro.prop.gui.aggregate;

import java.util.HashMap;
import java.util.Map;

public class AverageAggregate implements Aggregate {

	/**
	 * Sum of accepted values per row key; it and count are always written together.
	 */
	private Map<Object,Double> basis = new HashMap<Object,Double>();
	private Map<Object,Integer> count = new HashMap<Object,Integer>();
	/**
	 * One flag for all row keys; until any value is accepted, results are -1.
	 */
	private boolean anyToCount=false;
	/**
	 * Returns baseCase untouched for a key never aggregated; otherwise subtracts oldValue, e.g.
	 * sum 10 over 2 with 6 removed gives 4/1 = 4.0.
	 */
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		 int count = this.count.containsKey(rowKey)?this.count.get(rowKey):0;
		 if (!basis.containsKey(rowKey)) return baseCase;
		 double basis = this.basis.get(rowKey);
		 count = this.count.get(rowKey);
		 if (oldValue!=null){
			 double val = ((Number)oldValue).doubleValue();
			 if (this.acceptValue(val)) {
				 anyToCount=true;
				 basis-=val;
				 count--;
			 }
		 }
		 this.basis.put(rowKey, basis);
		 this.count.put(rowKey, count);
		 return this.anyToCount?(Object)(basis/count):(Object)(-1d);
	}
	/**
	 * The first call for a key seeds from baseCase alone and ignores newValue; later calls add
	 * newValue. Example: aggregate(4, 6, k) gives 4.0, then aggregate(4.0, 6, k) gives 10/2 = 5.0.
	 */
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
	    int count = this.count.containsKey(rowKey)?this.count.get(rowKey):0;
	    double basis;
	    if (!this.basis.containsKey(rowKey)) {
	    	basis = 0;
	    	count = 0;
	    	if (baseCase!=null) {
		    	double val = ((Number)baseCase).doubleValue();
		    	if (this.acceptValue(val)) {
		    		anyToCount=true;
		    		basis+=val;
		    		count++;
		    	}
	    	}
	    }
	    else {
	    	basis = this.basis.get(rowKey);
			count = this.count.get(rowKey);
		    if (newValue!=null) {
		    	double val = ((Number)newValue).doubleValue();
		    	if (this.acceptValue(val)) {
		    		anyToCount=true;
		    		basis+=val;
		    		count++;
		    	}
		    }
	    }
	    this.basis.put(rowKey, basis);
	    this.count.put(rowKey, count);
	    return this.anyToCount?basis/count:-1d;
	}
	/**
	 * Filter hook for subclasses; here every value counts.
	 */
	boolean acceptValue(double val) {
		return true;
	}
	@Override
	public Class resultClass() { return Number.class;}
	@Override
	public void reset() {
		basis.clear();
		count.clear();
	}
	@Override
	public int getStyle() { return 256; }
	@Override
	public String toString() { 
		return "Average";
	}

}

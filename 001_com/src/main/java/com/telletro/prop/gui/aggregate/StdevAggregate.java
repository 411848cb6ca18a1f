/*
 * Computes a per-key sample standard deviation incrementally from a running sum, sum of squares
 * and count, adding or subtracting one value at a time. The first aggregate call for a key seeds
 * all three totals from baseCase alone; deAggregate on a key never seeded returns baseCase
 * unchanged.
 */
package com.telletro.prop.gui.aggregate;

import java.util.HashMap;
import java.util.Map;

/**
 * STDEV:take the standard deviation of the range. Each value must be explicitly castable to a Double
 */
public class StdevAggregate implements Aggregate {

	private Map<Object,Double> basis = new HashMap<Object,Double>();
	private Map<Object,Integer> count = new HashMap<Object,Integer>();
	private Map<Object,Double> squares = new HashMap<Object,Double>();
	/**
	 * One flag for every key; until any value is accepted, results are -1.
	 */
	private boolean anyToCount=false;
	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		 int count = this.count.containsKey(rowKey)?this.count.get(rowKey):0;
		 if (!basis.containsKey(rowKey)) return baseCase;
		 double basis = this.basis.get(rowKey);
		 double squares = this.squares.get(rowKey);
		 count = this.count.get(rowKey);
		 if (oldValue!=null){
			 double val = ((Number)oldValue).doubleValue();
			 if (this.acceptValue(val)) {
				 anyToCount=true;
				 basis-=val;
				 // The value and its square are subtracted, so totals stay consistent only if the
				 // value was added earlier.
				 squares-=val*val;
				 count--;
			 }
		 }
		 this.basis.put(rowKey, basis);
		 this.count.put(rowKey, count);
		 this.squares.put(rowKey, squares);
		 return this.anyToCount?(Object)(stdev(basis,squares,count)):(Object)(-1d);
	}
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
	    int count = this.count.containsKey(rowKey)?this.count.get(rowKey):0;
	    double basis;
	    double squares;
	    if (!this.basis.containsKey(rowKey)) {
	    	basis = 0;
	    	squares = 0;
	    	count = 0;
	    	if (baseCase!=null) {
		    	double val = ((Number)baseCase).doubleValue();
		    	if (this.acceptValue(val)) {
		    		anyToCount=true;
		    		basis+=val;
		    		squares+=val*val;
		    		count++;
		    	}
	    	}
	    }
	    else {
	    	basis = this.basis.get(rowKey);
			count = this.count.get(rowKey);
			squares = this.squares.get(rowKey);
		    if (newValue!=null) {
		    	double val = ((Number)newValue).doubleValue();
		    	if (this.acceptValue(val)) {
		    		anyToCount=true;
		    		basis+=val;
		    		squares+=val*val;
		    		count++;
		    	}
		    }
	    }
	    this.basis.put(rowKey, basis);
	    this.count.put(rowKey, count);
	    this.squares.put(rowKey, squares);
	    return this.anyToCount?stdev(basis,squares,count):-1d;
	}
	/**
	 * Uses (squares - sum*sum/count)/(count-1), clamped at zero against rounding. Example: values
	 * 2 and 4 give sum 6, squares 20, count 2, so (20 - 18)/1 = 2 and the result is about 1.414. A
	 * single value gives 0/0, which is NaN and passes through max and sqrt.
	 */
	private double stdev(double basis, double squares, int count) {
		return Math.sqrt(Math.max(0d, (squares - basis*basis/count)/(count-1)));
	}
	/**
	 * Filter hook; every value is accepted here.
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
		squares.clear();
	}
	@Override
	public int getStyle() { return 61440; }
	@Override
	public String toString() { 
		return "StDev";
	}


}

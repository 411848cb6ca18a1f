/*
 * Computes a running sample standard deviation per key from three maps, holding the sum, the sum
 * of squares and the count, so values can be added and removed. As in AverageAggregate, the first
 * aggregate call for a key seeds only from basecase, and later calls add newAdd. acceptValue
 * chooses which values count. Apart from deAggregate on an unseen key, results are -1.0 until this
 * instance has accepted a value.
 */
package com.altemex.util.gui.aggregate;

import java.util.HashMap;
import java.util.Map;

public class StdevAggregate implements Aggregate {
    private Map<Object,Double> basis = new HashMap<Object,Double>();
    private Map<Object,Integer> count = new HashMap<Object,Integer>();
    private Map<Object,Double> squares = new HashMap<Object,Double>();
    private boolean anyToCount = false;

    /**
     * An unseen key returns basecase. Otherwise oldAdd is taken off the sum, its square off the
     * sum of squares, and one off the count.
     */
    public Object deAggregate(final Object basecase, final Object oldAdd, final Object key){
        int count = this.count.containsKey(key) ? this.count.get(key).intValue() : 0;
       	if (! this.basis.containsKey(key)) return basecase;
  	    double basis = this.basis.get(key).doubleValue();
  	    double squares = this.squares.containsKey(key) ? this.squares.get(key).doubleValue() : 0;
  	    count = this.count.get(key).intValue();
        if (oldAdd != null) {
	        double val = ((Number)oldAdd).doubleValue();
            if (acceptValue(val)) {
	  		    this.anyToCount = true;
  	    	    basis = basis - val;
  	    	    squares = squares - val * val;
	  		    count -= 1;
            }
  	    }
  	    this.basis.put(key, basis);
  	    this.count.put(key, count);
  	    this.squares.put(key, squares);
 	    return this.anyToCount ? stdev(basis, squares, count) : -1;
    }
    public Object aggregate(final Object basecase, final Object newAdd, final Object key) {
        double basis; int count; double squares;
        if (! this.basis.containsKey(key)) {
            basis = 0;
            squares = 0;
            count = 0;
            if (basecase != null) {
              	double val = ((Number) basecase).doubleValue();
             	if (acceptValue(val)) {
  		            this.anyToCount = true;
  	    	        basis = basis + val;
  	    	        squares = squares + val * val;
  		            count += 1;
            	}
  	        }
  	    } else {
  	        basis = this.basis.get(key).doubleValue();
  	        squares = this.squares.containsKey(key) ? this.squares.get(key).doubleValue() : 0;
  	        count = this.count.get(key).intValue();
  	        if (newAdd != null) {
  	      	    double val = ((Number) newAdd).doubleValue();
             	if (acceptValue(val)) {
  	  		        this.anyToCount = true;
  	            	basis = basis  + val;
  	            	squares = squares + val * val;
  	            	count += 1; 
                }
  	        }
  	    }
  	    this.basis.put(key, basis);
  	    this.count.put(key, count);
  	    this.squares.put(key, squares);
 	    return this.anyToCount ? stdev(basis, squares, count) : -1;
	}

  	boolean acceptValue(double val) {
  	    return true;
  	}

	/**
	 * Sample deviation is sqrt((S2 - S*S/n) / (n - 1)), and Math.max holds a small negative
	 * rounding result at 0. Example: 2 and 4 give S 6, S2 20 and n 2, so (20 - 18) / 1 = 2 and the
	 * result is about 1.414. With a single value, n - 1 is 0 and the result is NaN.
	 */
	private double stdev(double basis, double squares, int count) {
		return Math.sqrt(Math.max(0, (squares - basis * basis / count) / (count - 1)));
	}

	public Class resultClass(){
 		return Number.class;
	}

  	public void reset(){
 		basis.clear();
 		squares.clear();
 		count.clear();
 
  	}
	public int getStyle() {
		return 61440;
	}
	public String toString() { return "StDev"; }

}

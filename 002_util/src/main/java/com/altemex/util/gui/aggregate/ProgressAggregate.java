/*
 * Averages like AverageAggregate but skips values of exactly -1.0, so they change neither the sum
 * nor the count.
 */
package com.altemex.util.gui.aggregate;

public class ProgressAggregate extends AverageAggregate implements Aggregate  { 
	private static final Double NOTHING_TO_DO = -1.0;

	boolean acceptValue(double val) {
	    if (NOTHING_TO_DO.doubleValue() != val) return true;
	    return false;
	}
    public int getStyle() { 
  	    return 2048;
  	}
    public String toString() { return "Progress"; }
}

/*
 * Averages like its superclass but skips every value equal to -1, so such rows change neither sum
 * nor count.
 */
package com.telletro.prop.gui.aggregate;

public class ProgressAggregate extends AverageAggregate implements Aggregate {

	private static final Double NOTHING_TO_DO = -1d;
	@Override
	boolean acceptValue(double val) {
		if (NOTHING_TO_DO != val) return true;
		return false;
	}
	@Override
	public int getStyle() {
		return 2048;
	}
	@Override
	public String toString() { 
		return "Progress";
	}

}

package com.telletro.prop.gui.aggregate;

import com.telletro.prop.util.Formats;

public class GroupByAggregate implements Aggregate {

	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		return null;
	}
	/**
	 * Rounds to three decimals; the tiny offset lifts a half that sits just below .5. Example:
	 * 2.3456 gives 2.346.
	 */
	private static final double penny(double value) {
		return .001D*Math.round(.000001D+(value/.001D));
		
	}
	/**
	 * Every row in a bucket must carry the same value; a mismatch throws IllegalStateException.
	 */
	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		// make sure that both columns are the same so we don't summarize wrong data
		
		if (baseCase==null) baseCase = newValue;
        
		else if (newValue!=null) {
			// if both floating point, compare at two decimals, then round to 0.001
			if ((baseCase instanceof Double || baseCase instanceof Float) && (newValue instanceof Double || newValue instanceof Float)) {
				double firstValue=((Number)baseCase).doubleValue();
				// Floating values count as equal when their two-decimal strings match.
				String first = Formats.formatDecimal(firstValue,2); 
		        String second = Formats.formatDecimal(((Number)newValue).doubleValue(),2); 
		        if (!first.equals(second)) {
					throw new IllegalStateException("Cannot aggregate two rows with differing values:"+baseCase+","+newValue+" represented as "+first+", "+second);
				}
				// The result is the first value rounded to three decimals, not two.
				baseCase = penny(firstValue);
			}
			// otherwise, the values must be equal
			else if (!baseCase.equals(newValue)) {
				throw new IllegalStateException("Cannot aggregate two rows with differing values:"+baseCase+","+newValue);
			}
		}
		return baseCase;
	}

	@Override
	public Class resultClass() {
		return Object.class;
	}

	@Override
	public void reset() {
		// IGNORE
	}

	@Override
	public int getStyle() { return 1; }

	@Override
	public String toString() { 
		return "Group By";
	}
 
}

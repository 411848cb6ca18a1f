/*
 * Tracks the smallest and largest int values seen, with min at Integer.MAX_VALUE and max at 0
 * meaning nothing recorded. After reset, widen(5) then widen(2) gives [2,5]. Passing
 * Integer.MAX_VALUE sets min to 0 and max to Integer.MAX_VALUE.
 */
package com.altemex.util.model.table;

public class MinMax {
	private int min;
	private int max;

	public MinMax() {
		reset();
	}

	public boolean isSet() {
		if (min != Integer.MAX_VALUE)
			return true;
		return false;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public synchronized void setMinIfSmaller(int m) {
		if (Integer.MAX_VALUE == m)
			min = 0;
		else
			min = Math.min(min, m);
	}

	public synchronized void setMaxIfLarger(int m) {
		if (Integer.MAX_VALUE == m)
			max = Integer.MAX_VALUE;
		else
			max = Math.max(max, m);
	}

	public synchronized void widen(int m) {
		setMinIfSmaller(m);
		setMaxIfLarger(m);
	}

	public synchronized void reset() {
		min = Integer.MAX_VALUE;
		max = 0;
	}

	/**
	 * Both values are read and reset under the same lock, so no widen can slip in between.
	 */
	public synchronized int[] getAndReset() {
		int[] result = new int[] {getMin(), getMax()};
		reset();
		return result;
	}

	public String toString() {
		return "[" + getMin() + "," + getMax() + "]";
	}
}

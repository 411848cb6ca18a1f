package com.telletro.prop.model.table;

/**
 * Structure used to remember min/max updates
 * 
 */
public class MinMax {
	private int min;
	private int max;
	
	public MinMax()
	{
		this.reset();
	}
	
	/**
	 * Have we set the min/max yet, or is it reset to the initial state
	 * 
	 * @return
	 */
	public boolean isSet()
	{
		// min equal to Integer.MAX_VALUE is the unset marker.
		if(min != Integer.MAX_VALUE)
			return true;
		
		return false;
	}
	
	/**
	 * Get the current max
	 * 
	 * @return
	 */
	public int getMax()
	{
		return max;
	}
	
	/**
	 * Get the current min
	 * 
	 * @return
	 */
	public int getMin()
	{
		return min;
	}
	
	/**
	 * Set the min to this if it's smaller than the current value
	 * 
	 * @param m
	 */
	public synchronized void setMinIfSmaller(int m)
	{
		// Integer.MAX_VALUE widens to the full range: widen(Integer.MAX_VALUE) gives [0,
		// Integer.MAX_VALUE].
		if(Integer.MAX_VALUE == m)
			min = 0;
		else
			min = Math.min(min, m);
	}
	
	/**
	 * Set the max to this if it's larger than the current value
	 * 
	 * @param m
	 */
	public synchronized void setMaxIfLarger(int m)
	{
		if(Integer.MAX_VALUE == m)
			max = Integer.MAX_VALUE;
		else
			max = Math.max(max, m);
	}
	
	/**
	 * Expand the min/max to contain the specified value
	 * 
	 * @param m
	 */
	public synchronized void widen(int m)
	{
		setMinIfSmaller(m);
		setMaxIfLarger(m);
	}
	
	/**
	 * Reset the min/max
	 */
	public synchronized void reset()
	{
		min = Integer.MAX_VALUE;
		// max starts at 0, so a set range always has max >= 0.
		max = 0;
	}
	
	/**
	 * Atomically get the current [min,max] and reset
	 * 
	 * @return
	 */
	public synchronized int [] getAndReset()
	{
		int [] result = new int[] { getMin(), getMax() };
		
		reset();
		
		return result;
	}
	
	@Override
	public String toString() {
		return "[" + getMin() + "," + getMax() + "]";
	}
}

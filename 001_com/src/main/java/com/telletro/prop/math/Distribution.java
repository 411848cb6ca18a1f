package com.telletro.prop.math;

/**
 * Statistics of a stream of points: count, average, standard deviation, skewness and kurtosis.
 */
public interface Distribution {

	/**
	 * Forget every point.
	 */
	public void reset();

	/**
	 * Add a point given as a table cell; nulls, non-numbers and NaN are skipped.
	 */
	public void newPoint(Object value);

	/**
	 * Add a point; NaN is skipped.
	 */
	public void newPoint(double value);

	/**
	 * @return number of points that count
	 */
	public int getRealSamples();

	public double getAverage();

	/**
	 * @return sample standard deviation (divides by n-1)
	 */
	public double getStdDev();

	public double getSkewness();

	public double getKurtosis();

}

package com.telletro.prop.math;

import com.telletro.prop.array.OneDimDoubleArray;

/**
 * A {@link Distribution} over a rolling window of the last {@link #getSamples()} points.
 */
public interface RTDistribution extends Distribution {

	/**
	 * An immutable snapshot of the window's statistics.
	 */
	public interface Results {

		public double getAverage();

		public double getStdDev();

		public double getSkewness();

		public double getKurtosis();

	}

	/**
	 * @return capacity of the window
	 */
	public int getSamples();

	/**
	 * @return the window, oldest point at index 0, {@link #getRealSamples()} points long
	 */
	public OneDimDoubleArray getValues();

	public Results getCurrentResults();

	/**
	 * Give the window's array back to its factory.
	 */
	public void free();

}

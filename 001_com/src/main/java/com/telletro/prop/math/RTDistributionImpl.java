/*
 * Keeps the last samples points in arrival order in an array from a factory and recomputes each
 * statistic from them on demand. newPoint writes at index realSamples and, once the window is
 * full, shifts every point one place left, dropping index 0. Each statistic getter replays the
 * window into a fresh DistributionImpl, so two separate getter calls may see different windows if
 * points arrive in between, while getCurrentResults reads all four values from one replay.
 */
package com.telletro.prop.math;

import com.telletro.prop.array.OneDimDoubleArray;
import com.telletro.prop.array.OneDimDoubleArrayFactory;
import com.telletro.prop.array.OneDimDoubleArrayMemFactory;

/**
 * Statistics of the last <code>samples</code> points, kept in arrival order in a
 * {@link OneDimDoubleArray}. Skewness and kurtosis as defined in {@link DistributionImpl}.
 */
public class RTDistributionImpl implements RTDistribution {

	private static class ResultsImpl implements Results {

		private final double average;

		private final double stdDev;

		private final double skewness;

		private final double kurtosis;

		ResultsImpl(Distribution d) {
			average = d.getAverage();
			stdDev = d.getStdDev();
			skewness = d.getSkewness();
			kurtosis = d.getKurtosis();
		}

		public double getAverage() {
			return average;
		}

		public double getStdDev() {
			return stdDev;
		}

		public double getSkewness() {
			return skewness;
		}

		public double getKurtosis() {
			return kurtosis;
		}

	}

	private final int samples;

	private final OneDimDoubleArrayFactory factory;

	private final OneDimDoubleArray values;

	/**
	 * Number of points in the window, 0 to samples; only indexes below it are read, so reset
	 * leaves the old values in the array.
	 */
	private int realSamples;

	public RTDistributionImpl(int samples) {
		this(samples, new OneDimDoubleArrayMemFactory());
	}

	public RTDistributionImpl(int samples, OneDimDoubleArrayFactory factory) {
		this.samples = samples;
		this.factory = factory;
		values = factory.allocate(samples);
	}

	public synchronized void reset() {
		realSamples = 0;
	}

	public void newPoint(Object value) {
		if (value instanceof Number) {
			newPoint(((Number) value).doubleValue());
		}
	}

	/**
	 * Appends the point; once the window is full the oldest point drops out of index 0.
	 */
	public synchronized void newPoint(double value) {
		if (Double.isNaN(value)) {
			return;
		}
		// Example with samples 3 holding 1, 2, 3: point 4 shifts the array to 2, 3, drops
		// realSamples to 2 and then writes 4 at index 2. The shift costs samples-1 copies per
		// point.
		if (realSamples == samples) {
			for (int i = 1; i < samples; i++) {
				values.setAt(i - 1, values.getAt(i));
			}
			realSamples--;
		}
		values.setAt(realSamples++, value);
	}

	/**
	 * @return statistics of the points now in the window
	 */
	private synchronized Distribution window() {
		final Distribution d = new DistributionImpl();
		final OneDimDoubleArray.Iterator itr = values.iterator(0);
		for (int i = 0; i < realSamples; i++) {
			d.newPoint(itr.get());
		}
		return d;
	}

	public synchronized int getRealSamples() {
		return realSamples;
	}

	public int getSamples() {
		return samples;
	}

	/**
	 * Returns the array object itself, which newPoint keeps shifting.
	 */
	public OneDimDoubleArray getValues() {
		return values;
	}

	public double getAverage() {
		return window().getAverage();
	}

	public double getStdDev() {
		return window().getStdDev();
	}

	public double getSkewness() {
		return window().getSkewness();
	}

	public double getKurtosis() {
		return window().getKurtosis();
	}

	public Results getCurrentResults() {
		return new ResultsImpl(window());
	}

	public void free() {
		factory.free(values);
	}

}

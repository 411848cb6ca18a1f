package com.telletro.prop.math;

/**
 * Running statistics over every point since the last {@link #reset()}, kept with the
 * one-pass central moment updates (Welford, Terriberry).
 * <p>
 * Skewness and kurtosis, here and in {@link RTDistributionImpl}, are the moment coefficients
 * g1 = m3 / m2^(3/2) and the excess kurtosis g2 = m4 / m2^2 - 3, where mk = (1/n) sum (x - avg)^k.
 */
public class DistributionImpl implements Distribution {

	private int n;

	private double mean;

	/** sums of the 2nd, 3rd and 4th powers of the deviations from the mean */
	private double m2, m3, m4;

	public synchronized void reset() {
		n = 0;
		mean = m2 = m3 = m4 = 0.0;
	}

	public void newPoint(Object value) {
		if (value instanceof Number) {
			newPoint(((Number) value).doubleValue());
		}
	}

	public synchronized void newPoint(double value) {
		if (Double.isNaN(value)) {
			return;
		}
		final int n1 = n++;
		final double delta = value - mean;
		final double deltaN = delta / n;
		final double deltaN2 = deltaN * deltaN;
		final double term1 = delta * deltaN * n1;
		mean += deltaN;
		m4 += term1 * deltaN2 * ((double) n * n - 3 * n + 3) + 6 * deltaN2 * m2 - 4 * deltaN * m3;
		m3 += term1 * deltaN * (n - 2) - 3 * deltaN * m2;
		m2 += term1;
	}

	public synchronized int getRealSamples() {
		return n;
	}

	public synchronized double getAverage() {
		return n == 0 ? Double.NaN : mean;
	}

	public synchronized double getStdDev() {
		return Math.sqrt(m2 / (n - 1));
	}

	public synchronized double getSkewness() {
		return Math.sqrt(n) * m3 / Math.pow(m2, 1.5);
	}

	public synchronized double getKurtosis() {
		return n * m4 / (m2 * m2) - 3.0;
	}

}

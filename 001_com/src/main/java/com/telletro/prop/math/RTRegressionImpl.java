/*
 * Fits a least-squares line y = mx + b to paired points by feeding x values into one
 * RTDistribution and y values into another. Correlation, slope, intercept and R squared are then
 * derived from their averages, standard deviations and stored values. NaN pairs are dropped before
 * either distribution sees them, so both receive the same points in the same order. The live
 * getters recompute on every call, while getCurrentResults freezes the figures into an immutable
 * ResultsImpl.
 */
package com.telletro.prop.math;

import com.telletro.prop.array.OneDimDoubleArray;
import com.telletro.prop.array.OneDimDoubleArrayFactory;

import java.text.NumberFormat;

public class RTRegressionImpl implements RTRegression {

	private RTDistribution xDist;

	private RTDistribution yDist;

	public void free() {
		xDist.free();
		yDist.free();
	}

	/**
	 * Snapshot of the regression at one moment; every value is fixed in the constructor and never
	 * changes afterwards.
	 */
	private static class ResultsImpl implements Results {

		private final double correlation;

		private final double regressedIntercept;

		private final double regressedSlope;

		private final double rSquared;

		private final RTDistribution.Results xResults;

		private final RTDistribution.Results yResults;

		private final int realSamples;

		ResultsImpl(RTRegressionImpl rt) {
			realSamples = rt.getRealSamples();
			xResults = rt.getX().getCurrentResults();
			yResults = rt.getY().getCurrentResults();
			correlation = rt.getCorrelation();
			rSquared = correlation * correlation;
			// Slope and intercept come from the captured per-axis results with the same formulas
			// as the live getters; e.g. r=1, sy=2, sx=1 gives m=2, then ybar=5, xbar=2 gives
			// b=5-2*2=1.
			regressedSlope = correlation * (yResults.getStdDev() / xResults.getStdDev());
			regressedIntercept = yResults.getAverage() - (regressedSlope * xResults.getAverage());
		}

		public double getCorrelation() {
			return correlation;
		}

		public double getRSquared() {
			return rSquared;
		}

		public int getRealSamples() {
			return realSamples;
		}

		public double getRegressedIntercept() {
			return regressedIntercept;
		}

		public double getRegressedSlope() {
			return regressedSlope;
		}

		public RTDistribution.Results getX() {
			return xResults;
		}

		public RTDistribution.Results getY() {
			return yResults;
		}

	}

	/**
	 * The given distributions are stored as they are, so points added to them elsewhere also count
	 * here.
	 */
	public RTRegressionImpl(RTDistribution x, RTDistribution y) {
		xDist = x;
		yDist = y;
	}

	public RTRegressionImpl(int samples) {
		super();
		xDist = new RTDistributionImpl(samples);
		yDist = new RTDistributionImpl(samples);
	}
	
	public RTRegressionImpl(int samples, OneDimDoubleArrayFactory factory) {
		super();
		xDist = new RTDistributionImpl(samples, factory);
		yDist = new RTDistributionImpl(samples, factory);
	}
	

	public void reset() {
		xDist.reset();
		yDist.reset();
	}

	public synchronized double getRegressedIntercept() {
		// b = ybar - m(xbar)
		return getY().getAverage() - (getRegressedSlope() * getX().getAverage());
	}

	public RTDistribution getX() {
		return xDist;
	}

	public RTDistribution getY() {
		return yDist;
	}

	public synchronized double getRegressedSlope() {
		// m = r(sy/sx)
		return getCorrelation() * (getY().getStdDev() / getX().getStdDev());
	}

	/**
	 * Takes the smaller count because each correlation term needs both an x and a y; newPoint
	 * keeps the counts equal unless the distributions were supplied from outside.
	 */
	public synchronized int getRealSamples() {
		return Math.min(xDist.getRealSamples(), yDist.getRealSamples());
	}

	public int getSamples() {
		return Math.min(xDist.getSamples(), yDist.getSamples());
	}

	public synchronized double getRSquared() {
		final double corr = getCorrelation();
		return corr * corr;
	}

	/**
	 * Averages the products of standardized x and y values, reading both value arrays from index 0
	 * in step for getRealSamples terms.
	 */
	public synchronized double getCorrelation() {
		// r = (1/sizeminus1) sum { ((x-avg)/stddev) * ((y-avg)/stddev) }

		final double xavg = getX().getAverage();
		final double xstddev = getX().getStdDev();
		final double yavg = getY().getAverage();
		final double ystddev = getY().getStdDev();

		final OneDimDoubleArray.Iterator xItr = getX().getValues().iterator(0);
		final OneDimDoubleArray.Iterator yItr = getY().getValues().iterator(0);
		double sum = 0.0;
		final int realSamples = getRealSamples();
		for (int i = 0; i < realSamples; i++) {
			sum += ((xItr.get() - xavg) / xstddev) * ((yItr.get() - yavg) / ystddev);
		}
		// Divides by n-1; with one sample this is a division by zero giving NaN or infinity, and
		// with none the empty sum over -1 gives -0.0.
		sum /= realSamples - 1;

		return sum;

	}

	/**
	 * Ignores the point if either value is NaN.
	 */
	public synchronized void newPoint(double x, double y) {
		// Skipping the whole pair keeps the x and y distributions in step.
		if (Double.isNaN(x) || Double.isNaN(y)) {
			return;
		}

		xDist.newPoint(x);
		yDist.newPoint(y);
	}

	/**
	 * E.g. slope 2, intercept -1 and R squared 1 print as y=2.00x-1.00 R2=1.00; a plus sign is
	 * added only for a positive intercept, since a negative one carries its own minus.
	 */
	public String toString() {
		final double icept = getRegressedIntercept();
		return "y=" + nf.format(getRegressedSlope()) + "x" + (icept > 0 ? "+" : "") + nf.format(icept) + " R2=" + nf.format(getRSquared());
	}

	/**
	 * Shared formatter with exactly two fraction digits, no grouping separators and the default
	 * locale.
	 */
	static final private NumberFormat nf;

	static {
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(false);
	}

	/**
	 * Feeds seven points and prints each live statistic beside its snapshot value on standard
	 * error.
	 */
	public static void main(String[] args) {
		RTRegression rtreg = new RTRegressionImpl(10);

		rtreg.newPoint(1, -2);
		rtreg.newPoint(2, -4);
		rtreg.newPoint(3, -6);
		rtreg.newPoint(4, -8);
		rtreg.newPoint(5, -10);
		rtreg.newPoint(5, -8);
		rtreg.newPoint(7, -14);

		System.err.println("------");
		final Results results = rtreg.getCurrentResults();
		System.err.println(rtreg.getX().getAverage() + "\t" + results.getX().getAverage());
		System.err.println(rtreg.getX().getStdDev() + "\t" + results.getX().getStdDev());
		System.err.println(rtreg.getX().getSkewness() + "\t" + results.getX().getSkewness());
		System.err.println(rtreg.getX().getKurtosis() + "\t" + results.getX().getKurtosis());
		System.err.println(rtreg.getY().getAverage() + "\t" + results.getY().getAverage());
		System.err.println(rtreg.getY().getStdDev() + "\t" + results.getY().getStdDev());
		System.err.println(rtreg.getY().getSkewness() + "\t" + results.getY().getSkewness());
		System.err.println(rtreg.getY().getKurtosis() + "\t" + results.getY().getKurtosis());
		System.err.println(rtreg.getCorrelation() + "\t" + results.getCorrelation());
		System.err.println(rtreg.getRegressedIntercept() + "\t" + results.getRegressedIntercept());
		System.err.println(rtreg.getRegressedSlope() + "\t" + results.getRegressedSlope());
	}

	/**
	 * Null or non-Number arguments throw; numbers are converted with doubleValue and still pass
	 * through the NaN check.
	 */
	public void newPoint(Object x, Object y) {
		if (x instanceof Number && y instanceof Number) {
			newPoint(((Number) x).doubleValue(), ((Number) y).doubleValue());
		} else {
			throw new IllegalArgumentException("To regress x and y must be of Number type.");
		}
	}

	public Results getCurrentResults() {
		return new ResultsImpl(this);
	}

}

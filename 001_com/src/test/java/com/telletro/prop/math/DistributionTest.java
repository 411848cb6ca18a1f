/*
 * Checks RTRegressionImpl and DistributionImpl against values worked by hand: a least-squares fit
 * of fixed points, a window of 3 that forgets older points, and the moments of table cells where
 * non-numbers are skipped.
 */
package com.telletro.prop.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DistributionTest {

	private static final double EPS = 1e-9;

	/** The points of RTRegressionImpl.main against sums worked by hand: Sxx=174/7, Syy=656/7, Sxy=-332/7. */
	@Test
	public void regressionOfMainPoints() {
		// The window of 10 is larger than the 7 points, so all of them count.
		final RTRegression reg = new RTRegressionImpl(10);
		final double[][] points = { { 1, -2 }, { 2, -4 }, { 3, -6 }, { 4, -8 }, { 5, -10 }, { 5, -8 }, { 7, -14 } };
		for (double[] p : points) {
			reg.newPoint(p[0], p[1]);
		}
		final RTRegression.Results results = reg.getCurrentResults();
		assertEquals(7, results.getRealSamples());
		assertEquals(-332.0 / 174, results.getRegressedSlope(), EPS);
		// The intercept is ȳ − slope·x̄; with ȳ = −52/7 and x̄ = 27/7 this is (−52·174 +
		// 332·27)/(7·174) = −84/1218.
		assertEquals(-84.0 / 1218, results.getRegressedIntercept(), EPS);
		assertEquals(-332.0 / Math.sqrt(174.0 * 656), results.getCorrelation(), EPS);
		assertEquals(27.0 / 7, results.getX().getAverage(), EPS);
		// The standard deviation divides by n − 1 = 6, not by 7.
		assertEquals(Math.sqrt(656.0 / 7 / 6), results.getY().getStdDev(), EPS);
		assertEquals(reg.getRegressedSlope(), results.getRegressedSlope(), EPS);
	}

	/** Only the last 3 points, on y = 2x + 1, count once the window of 3 is full. */
	@Test
	public void windowDropsOldestPoints() {
		final RTRegression reg = new RTRegressionImpl(3);
		// These two points lie far from y = 2x + 1, so either one left in the window would change
		// the slope and the correlation.
		reg.newPoint(100, -50);
		reg.newPoint(-7, 40);
		reg.newPoint(1, 3);
		reg.newPoint(2, 5);
		reg.newPoint(4, 9);
		assertEquals(3, reg.getRealSamples());
		assertEquals(2.0, reg.getRegressedSlope(), EPS);
		assertEquals(1.0, reg.getRegressedIntercept(), EPS);
		assertEquals(1.0, reg.getCorrelation(), EPS);
		assertEquals(7.0 / 3, reg.getX().getAverage(), EPS);
	}

	/** Table cells: null, text and NaN are skipped; 1 and 3 give skewness 0 and excess kurtosis -2. */
	@Test
	public void distributionSkipsNonNumbers() {
		final Distribution d = new DistributionImpl();
		for (Object cell : new Object[] { 1.0, null, "text", Double.NaN, Integer.valueOf(3) }) {
			d.newPoint(cell);
		}
		assertEquals(2, d.getRealSamples());
		assertEquals(2.0, d.getAverage(), EPS);
		// The sample variance of 1 and 3 is (1 + 1) / 1 = 2.
		assertEquals(Math.sqrt(2), d.getStdDev(), EPS);
		assertEquals(0.0, d.getSkewness(), EPS);
		// The population fourth moment 1 over the squared population variance 1 gives 1, and minus
		// 3 gives −2.
		assertEquals(-2.0, d.getKurtosis(), EPS);
		// reset forgets 1 and 3, so the average is that of 5 alone.
		d.reset();
		d.newPoint(5.0);
		assertEquals(5.0, d.getAverage(), EPS);
	}

}

/*
 * Checks MSM.logLikelihood on synthetic returns: finite and repeatable on seeded Gaussian data,
 * highest near the scale that made the data, and, with the mean and particle filter switches on,
 * higher for the true mean of a constant series.
 */
package com.telletro.prop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class MSMTest {

	@Test
	public void javaLikelihoodIsFiniteRepeatableAndPrefersTheTrueScale() {
		Random rnd = new Random(42);
		double[] r = new double[200];
		for (int i = 0; i < r.length; i++) {
			// Seeded returns with standard deviation 0.01, the value passed as the fourth argument
			// below.
			r[i] = 0.01 * rnd.nextGaussian();
		}
		double l = MSM.logLikelihood(3, r, 1.4, 0.01, 3.0, 0.5);
		assertTrue(Double.isFinite(l));
		assertEquals(l, MSM.logLikelihood(3, r, 1.4, 0.01, 3.0, 0.5), 0);
		// Scales 0.5 and 0.0005, both far from 0.01, must score lower.
		assertTrue(l > MSM.logLikelihood(3, r, 1.4, 0.5, 3.0, 0.5));
		assertTrue(l > MSM.logLikelihood(3, r, 1.4, 0.0005, 3.0, 0.5));
	}

	@Test
	public void particleFilterScoresTheMean() {
		double[] r = new double[100];
		java.util.Arrays.fill(r, 1.0);
		// Static switches, so the finally block turns both off again for later tests.
		MSM.useMean(true);
		MSM.useParticleFilter(true);
		try {
			// Every return is 1.0, and the two calls differ only in that argument, 1.0 against
			// 0.0, which must win by more than 20.
			assertTrue(MSM.logLikelihood(1, r, 1.4, 1.0, 0.5, 3.0, 0.5) > MSM.logLikelihood(1, r, 1.4, 0.0, 0.5, 3.0, 0.5) + 20);
		} finally {
			MSM.useMean(false);
			MSM.useParticleFilter(false);
		}
	}
}

package com.telletro.prop.math;

/**
 * A {@link Regression} of y on x over rolling windows of the last points.
 */
public interface RTRegression extends Regression {

	/**
	 * An immutable snapshot of the regression.
	 */
	public interface Results {

		public double getCorrelation();

		public double getRSquared();

		public int getRealSamples();

		public double getRegressedIntercept();

		public double getRegressedSlope();

		public RTDistribution.Results getX();

		public RTDistribution.Results getY();

	}

	public RTDistribution getX();

	public RTDistribution getY();

	public Results getCurrentResults();

}

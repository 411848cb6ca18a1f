/*
 * Contract for a running two-variable linear regression: add points, read the fitted line's
 * statistics, or reset.
 */
package com.telletro.prop.math;

public interface Regression {

	public double getRegressedIntercept();

	public double getRegressedSlope();

	public int getRealSamples();

	public double getRSquared();

	public double getCorrelation();

	public void newPoint(double x, double y);
	
	public void newPoint(Object x, Object y);
	
	public void reset();
	
}

/*
 * Accepts TimePoints singly, as arrays, or as a time value with per-series doubles. Points are
 * returned against a listener, and a per-series own-axis flag is kept by series index.
 */
package com.telletro.prop.time;

public interface TimeSeriesCollection {
	public TimePoint[] getPoints(TimePointListener tpl);

	public void addPoint(TimePoint tp);

	public void addPoints(TimePoint[] tp);

	public void addPoint(long timePeriod, double[] values);
	
	public void freeze();
	
	public void flushAndResume();

	public void removeListener(TimePointListener tpl);

	public boolean isSeriesOwnAxis(int series);
	
	public void setSeriesOwnAxis(int series, boolean ownAxis);
}

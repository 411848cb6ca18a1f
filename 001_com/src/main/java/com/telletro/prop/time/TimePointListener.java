/*
 * Callback that receives either a single TimePoint or an array of them.
 */
package com.telletro.prop.time;

public interface TimePointListener {
	public void pointAdded(TimePoint tp);
	public void pointsAdded(TimePoint[] tp);
}

package com.altemex.util.time;

public interface TimePointListener {
	public void pointAdded(TimePoint tp);
	public void pointsAdded(TimePoint[] tp);
}

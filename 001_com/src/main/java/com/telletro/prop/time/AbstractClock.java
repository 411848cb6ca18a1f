/*
 * Base clock that rounds real time values to 100 ms ticks. Real time, real sleeps, real waits and
 * the clock/real second conversions all pass through reducePrecision. The calendar helpers read
 * the subclass's currentTimeMillis.
 */
package com.telletro.prop.time;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class AbstractClock implements Clock {
	private static final long MIN_TICK = 100L;
	
	/**
	 * Positive values round down to a multiple of 100 but never go below 100, e.g. 251010 gives
	 * 251000 and 50 gives 100. Zero and negatives pass unchanged, so a 0 timeout to obj.wait still
	 * means wait until notified.
	 */
	public long reducePrecision(long tm) {
		if(tm > 0) {
			return Math.max(MIN_TICK, (tm/MIN_TICK)*MIN_TICK);
		}
		return tm;
	}

	public long getMinTick() {
		return MIN_TICK;
	}
	
	public long currentRealTimeInMillis() {
		return reducePrecision(System.currentTimeMillis());
	}
	
	public void sleepReal(long timeout)
			throws InterruptedException {
		Thread.sleep(reducePrecision(timeout));
	}

	public long toClockSeconds(long realSeconds) {
		return reducePrecision(realSeconds);
	}

	public long toRealSeconds(long clockSeconds) {
		return reducePrecision(clockSeconds);
	}

	public void waitReal(Object obj, long timeout)
			throws InterruptedException {
		obj.wait(reducePrecision(timeout));
	}
	
	public Calendar getCalendarInstance() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currentTimeMillis());
		return cal;
	}
	
	public Calendar getCalendarInstance(TimeZone timeZone) {
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTimeInMillis(currentTimeMillis());
		return cal;
	}
}

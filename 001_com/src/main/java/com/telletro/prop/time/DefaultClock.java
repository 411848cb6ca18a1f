/*
 * Clock backed by system time. Current time, wait and sleep all delegate to the real-time methods,
 * so they round to 100 ms ticks.
 */
package com.telletro.prop.time;

import java.util.Calendar;
import java.util.TimeZone;

public class DefaultClock extends AbstractClock implements Clock {
	public long currentTimeMillis() {
		return currentRealTimeInMillis();
	}

	public void wait(Object obj, long timeout)
			throws InterruptedException {
		waitReal(obj, timeout);
	}

	/**
	 * Unlike the inherited version, this returns the unrounded system time rather than the
	 * tick-rounded currentTimeMillis.
	 */
	public Calendar getCalendarInstance() {
		return Calendar.getInstance();
	}

	public Calendar getCalendarInstance(TimeZone timeZone) {
		return Calendar.getInstance(timeZone);
	}

	public boolean isSystemTime() {
		return true;
	}

	// All instances are equivalent, for the purposes of
	// equals() and hashCode()...
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DefaultClock) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 1;
	}

	public void sleep(long timeout) throws InterruptedException {
		sleepReal(timeout);
	}
	
	/**
	 * Prints the rounding of 251010, which is 251000.
	 */
	public static final void main(String[] args) {
		DefaultClock clock = new DefaultClock();
		System.out.println(clock.reducePrecision(251010L));
	}
}

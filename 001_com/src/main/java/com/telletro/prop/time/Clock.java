package com.telletro.prop.time;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Provides a source of time information which may or may not be in wall-clock
 * time.
 */
public interface Clock extends Serializable {
	long currentTimeMillis();
	long currentRealTimeInMillis();

	void wait(Object obj, long timeout)
			throws InterruptedException;

	void waitReal(Object obj, long timeout)
			throws InterruptedException;

	void sleep(long timeout)
			throws InterruptedException;

	void sleepReal(long timeout)
			throws InterruptedException;

	long toClockSeconds(long realSeconds);
	long toRealSeconds(long clockSeconds);

	/**
	 * Returns a Calendar instance set to the current clock time.
	 */
	Calendar getCalendarInstance();

	/**
	 * Returns a Calendar instance set to the current clock time.
	 */
	Calendar getCalendarInstance(TimeZone timeZone);

	boolean isSystemTime();
	
	long getMinTick();
	
	long reducePrecision(long tm);

}

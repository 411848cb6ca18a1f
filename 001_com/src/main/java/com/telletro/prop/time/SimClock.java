/*
 * Simulated clock: simulation time is baseSimulationTime plus the real milliseconds since
 * baseSystemTime divided by redux. Before start, it runs at real speed from its creation instant.
 * start re-anchors both bases and sets redux, after which setRedux and setBaseSimulationTime
 * throw. Sleeps and waits given in simulation milliseconds become real ones by multiplying by
 * redux, so a smaller redux means a faster simulation.
 */
package com.telletro.prop.time;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class SimClock extends AbstractClock implements Clock, Serializable {
	private long baseSimulationTime;
	private long baseSystemTime;
	private double redux;
	private boolean started;
	{
		baseSimulationTime = currentRealTimeInMillis();
		baseSystemTime = baseSimulationTime;
		redux = 1.0;
		started = false;
	}

	/**
	 * Example: with redux 0.5, 1000 ms of real time since start advances simulation time by 2000
	 * ms, with each value rounded to 100 ms ticks.
	 */
	public long currentTimeMillis() {
		return baseSimulationTime
				+ toRealSeconds(currentRealTimeInMillis() - baseSystemTime);
	}

	public void wait(Object obj, long timeout)
			throws InterruptedException {
		if(timeout > 0) {
			// A positive timeout can scale and cast to 0 (e.g. 1 with redux 0.2), which would make
			// wait block indefinitely, so it is raised to one tick.
			timeout = toClockSeconds(timeout);
			timeout = (timeout == 0) ? getMinTick(): timeout;
		}
		waitReal(obj, timeout);
	}
	
	public void sleep(long timeout) throws InterruptedException {
		if (timeout > 0) {
			timeout = toClockSeconds(timeout);
			// Same reasoning as in wait: a zero here would mean no sleep at all rather than a
			// short one.
			timeout = (timeout == 0) ? getMinTick() : timeout;
		}
		sleepReal(timeout);
	}

	public void start(long baseSimulationTime) {
		start(baseSimulationTime, 1.0);
	}

	/**
	 * Sets baseSystemTime to the current real time, so simulation time starts at the tick-rounded
	 * baseSimulationTime from this moment.
	 */
	public synchronized void start(long baseSimulationTime,
			double redux) {
		this.redux = redux;
		this.baseSimulationTime = reducePrecision(baseSimulationTime);
		this.baseSystemTime = currentRealTimeInMillis();
		this.started = true;
	}

	public long getBaseSimulationTime() {
		return baseSimulationTime;
	}

	public synchronized void setBaseSimulationTime(long baseSimulationTime) {
		if (this.started)
			throw new IllegalStateException(
					"Cannot set baseSimulationTime after SimClock has started.");
		this.baseSimulationTime = reducePrecision(baseSimulationTime);
	}

	public double getRedux() {
		return this.redux;
	}

	public synchronized void setRedux(double redux) {
		if (this.started)
			throw new IllegalStateException(
					"Cannot set redux after SimClock has started.");
		if (redux <= 0.0)
			throw new IllegalArgumentException("Redux must be positive.");
		this.redux = redux;
	}

	public long toClockSeconds(long realSeconds) {
		// The cast truncates toward zero before tick rounding.
		return super.toClockSeconds((long)(realSeconds*redux));
	}
	
	public long toRealSeconds(long simSeconds) {
		return super.toRealSeconds((long)(simSeconds / redux));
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
	
	public boolean isSystemTime() {
		return false;
	}

	public boolean equals(Object obj) {
		if (obj instanceof SimClock) {
			SimClock simClock = (SimClock) obj;
			if (simClock.baseSimulationTime == baseSimulationTime
					&& simClock.baseSystemTime == baseSystemTime
					&& simClock.redux == redux && simClock.started == started)
				return true;
			return false;
		}
		return false;
	}

	public int hashCode() {
		// Combines only the low 8 bits of each base, which are among the fields equals compares,
		// so equal clocks hash alike.
		return (int) ((this.baseSimulationTime & 0xffL) | ((this.baseSystemTime & 0xffL) << 8));
	}
}

package com.altemex.util.time;

public interface DiscreteClockListener {
	boolean theTimeIs(long now, DiscreteClock discreteClock);
	long nextTime();
}

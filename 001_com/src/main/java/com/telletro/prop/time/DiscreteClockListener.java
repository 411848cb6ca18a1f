/*
 * Receives DiscreteClock time steps; theTimeIs returning true requests another call.
 */
package com.telletro.prop.time;

public interface DiscreteClockListener {
	boolean theTimeIs(long now, DiscreteClock discreteClock);
	long nextTime();
}

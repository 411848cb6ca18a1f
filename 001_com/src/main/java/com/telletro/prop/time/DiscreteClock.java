/*
 * Clock whose time moves only when setNow is called. setNow first fires registered listeners in
 * order of their requested nextTime, setting now to each such time and waking threads waiting on
 * this object. It then sets the target time and interrupts threads registered in waiters, so that
 * sleep and wait recheck their deadlines.
 */
package com.telletro.prop.time;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DiscreteClock extends AbstractClock implements Clock {

	private long now;
	private long maxFiredNow;
	private Set<Thread> waiters = Collections.synchronizedSet(new HashSet<Thread>());
	private DiscreteClockListener[] listeners;
	{
		now = 0;
		maxFiredNow = 0;
		listeners = new DiscreteClockListener[0];
	}

	/**
	 * Returns Long.MAX_VALUE when there are no listeners, so fireNow's loop never starts.
	 */
	private static long minTime(DiscreteClockListener[] dcl) {
		long minTime = Long.MAX_VALUE;
		for (int i = 0; i < dcl.length; i++) {
			final long nt = dcl[i].nextTime();
			minTime = minTime < nt ? minTime : nt;
		}
		return minTime;
	}

	/**
	 * Fires only when moving past the highest time already fired. Example: with listeners due at 5
	 * and 8, setNow(10) sets now to 5 and then 8, and calls each due listener until it returns
	 * false.
	 */
	private void fireNow(long now) {
		if (maxFiredNow < now) {
			// Uses a snapshot, so a listener added during firing is first considered on a later
			// advance.
			DiscreteClockListener[] dcl = listeners;
			for (long minTime = minTime(dcl); minTime <= now;) {
				synchronized (this) {
					this.now = minTime;
					notifyAll();
				}
				for(int i=0;i<dcl.length;i++) {
					if (dcl[i].nextTime() <= minTime) {
						// keep notifying while the listener asks to be called again at this time
						while(dcl[i].theTimeIs(minTime, this)) {}
					}
				}
				minTime = minTime(dcl);
			}
			maxFiredNow = now;
		}
	}
	
	public void setNow(long now) {
		fireNow(now);
		synchronized(this) {
			// Checked after fireNow, which may already have moved now up to listener times no
			// later than the target.
			if (now < this.now) {
				throw new IllegalArgumentException(
						"Cannot advance to a time in the past");
			}
			this.now = now;
		}
		synchronized(this.waiters) {
			for(Thread t : this.waiters) {
				t.interrupt();
			}
		}
	}

	public long currentTimeMillis() {
		return now;
	}

	public boolean isSystemTime() {
		return false;
	}

	/**
	 * Wakes on notifyAll from fireNow or on interrupts from setNow. It swallows interrupts and
	 * loops until clock time reaches now + timeout.
	 */
	public synchronized void sleep(long timeout) {
		long then = this.now + timeout;
		try {
			waiters.add(Thread.currentThread());
			while (this.now < then) {
				try {
					wait();
				} catch (InterruptedException ie) {
					Thread.interrupted();
				}
			}
		} finally {
			waiters.remove(Thread.currentThread());
		}
	}

	/**
	 * Copy-on-write replacement, so the array fireNow holds is never modified.
	 */
	public void addListener(DiscreteClockListener listener) {
		DiscreteClockListener[] dcl = Arrays.copyOf(listeners,
				listeners.length + 1);
		dcl[dcl.length - 1] = listener;
		listeners = dcl;
	}

	/**
	 * A zero timeout waits in real time until notified. Otherwise it returns on the first real
	 * wakeup of obj. After an interrupt it keeps waiting only while clock time is below the
	 * deadline.
	 */
	public void wait(Object obj, long timeout) throws InterruptedException {
		if (timeout == 0) {
			waitReal(obj, timeout);
			return;
		}
		try {
			long then = now + timeout;
			waiters.add(Thread.currentThread());
			while (this.now < then) {
				try {
					waitReal(obj, 0L);
					return;
				} catch (InterruptedException ie) {
					Thread.interrupted();
				}
			}
		} finally {
			waiters.remove(Thread.currentThread());
		}
	}
}

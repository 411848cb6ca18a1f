package com.telletro.prop.time;

/**
 * Work that a {@link Timer} runs again and again until it is cancelled.
 */
public abstract class TimerTask {
	static final int VIRGIN = 0;
	static final int SCHEDULED = 1;
	static final int CANCELLED = 2;

	final Object lock = new Object();
	volatile int state = VIRGIN;

	/** Clock time of the next run, the period and the kind of schedule, kept by the timer. */
	long nextTime;
	long period;
	boolean fixedRate;

	public TimerTask() {
	}

	/**
	 * Does the work of one run.
	 * 
	 * @param timer the timer that fired this run
	 */
	public abstract void run(Timer timer);

	/**
	 * Stops all future runs of this task, for good. It may be called from
	 * inside {@link #run(Timer)}.
	 * 
	 * @return true if the task was scheduled and this call stopped its runs
	 */
	public boolean cancel() {
		synchronized (lock) {
			boolean ret = (state == SCHEDULED);
			state = CANCELLED;
			return ret;
		}
	}
}

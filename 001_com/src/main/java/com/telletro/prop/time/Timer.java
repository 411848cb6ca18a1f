package com.telletro.prop.time;

/**
 * Runs {@link TimerTask}s again and again, at times read from a {@link Clock}.
 * Delays and periods are in milliseconds of that clock.
 */
public interface Timer {
	/**
	 * Runs the task after delay, then again period after each run has started
	 * (fixed delay).
	 */
	void schedule(TimerTask task, long delay, long period);

	/**
	 * Runs the task after delay, then every period counted from the first run
	 * (fixed rate: late runs are caught up).
	 */
	void scheduleAtFixedRate(TimerTask task, long delay, long period);

	/**
	 * Stops the timer thread and drops its tasks.
	 */
	void cancel();
}

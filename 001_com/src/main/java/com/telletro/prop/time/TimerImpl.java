package com.telletro.prop.time;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A {@link Timer} with one named worker thread that runs its tasks in the
 * order they fall due. Due times are read from the clock and the thread waits
 * through the clock, so a {@link SimClock} running at another speed drives the
 * timer at that speed.
 */
public class TimerImpl implements Timer {
	private final Clock clock;
	private final PriorityQueue<TimerTask> queue = new PriorityQueue<TimerTask>(
			11, new Comparator<TimerTask>() {
				public int compare(TimerTask a, TimerTask b) {
					return Long.compare(a.nextTime, b.nextTime);
				}
			});
	private boolean cancelled;

	/**
	 * A timer on a {@link DefaultClock}.
	 */
	public TimerImpl(boolean daemon) {
		this("TimerImpl", daemon, new DefaultClock());
	}

	public TimerImpl(String name, boolean daemon, Clock clock) {
		this.clock = clock;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				mainLoop();
			}
		}, name);
		thread.setDaemon(daemon);
		thread.start();
	}

	public void schedule(TimerTask task, long delay, long period) {
		sched(task, delay, period, false);
	}

	public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
		sched(task, delay, period, true);
	}

	private void sched(TimerTask task, long delay, long period,
			boolean fixedRate) {
		synchronized (task.lock) {
			if (task.state != TimerTask.VIRGIN)
				throw new IllegalStateException(
						"Task already scheduled or cancelled.");
			synchronized (queue) {
				if (cancelled)
					throw new IllegalStateException("Timer already cancelled.");
				task.nextTime = clock.currentTimeMillis() + Math.max(0L, delay);
				// Callers pass timePeriod / buckets, which is 0 when there are
				// more buckets than milliseconds: a period of 0 means the
				// smallest period the clock can wait.
				task.period = (period > 0) ? period : clock.getMinTick();
				task.fixedRate = fixedRate;
				task.state = TimerTask.SCHEDULED;
				queue.add(task);
				queue.notify();
			}
		}
	}

	public void cancel() {
		synchronized (queue) {
			cancelled = true;
			queue.clear();
			queue.notify();
		}
	}

	private void mainLoop() {
		while (true) {
			TimerTask task;
			synchronized (queue) {
				try {
					while (!cancelled && queue.isEmpty())
						queue.wait();
					if (cancelled)
						return;
					task = queue.peek();
					if (task.state == TimerTask.CANCELLED) {
						queue.poll();
						continue;
					}
					long now = clock.currentTimeMillis();
					if (task.nextTime > now) {
						// Clock.wait treats 0 as forever, so only positive waits.
						clock.wait(queue, task.nextTime - now);
						continue;
					}
					queue.poll();
					task.nextTime = (task.fixedRate ? task.nextTime : now)
							+ task.period;
					queue.add(task);
				} catch (InterruptedException e) {
					continue;
				}
			}
			try {
				task.run(this);
			} catch (Throwable t) {
				System.err.println(Thread.currentThread().getName()
						+ ": timer task " + task + " failed");
				t.printStackTrace();
			}
		}
	}
}

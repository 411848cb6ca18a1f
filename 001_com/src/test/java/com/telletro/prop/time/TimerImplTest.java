/*
 * Tests the time package: GlobalTimer and TimerImpl scheduling with a period and self-cancel, a
 * TimerImpl driven by a sped-up SimClock, reporting of a task that throws, starting a SimClock
 * from SimClockPanel, and DiscreteClock firing its listener's due events. Tasks run on the timer's
 * thread, so runs are counted with atomics and latches, and each TimerImpl is cancelled in a
 * finally block.
 */
package com.telletro.prop.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TimerImplTest {

	@Test
	public void globalTimerTaskRepeatsUntilItCancelsItself() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch done = new CountDownLatch(1);
		// One-element array, so the task can hand cancel's result to the test thread.
		final boolean[] stopped = new boolean[1];
		// a period of 0, as callers pass with timePeriod / buckets
		GlobalTimer.getInstance().schedule(new TimerTask() {
			@Override
			public void run(Timer timer) {
				if (runs.incrementAndGet() == 3) {
					// Cancels from inside run on the third run; true means the task was still
					// scheduled.
					stopped[0] = cancel();
					done.countDown();
				}
			}
		}, 0L, 0L);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(stopped[0]);
		// Half a second more with no extra run shows the cancel took effect.
		Thread.sleep(500);
		assertEquals(3, runs.get());
	}

	@Test
	public void fasterSimClockDrivesMoreRunsThanRealTime() throws Exception {
		SimClock clock = new SimClock();
		clock.start(clock.currentTimeMillis(), 0.1); // ten clock seconds a second
		final AtomicInteger runs = new AtomicInteger();
		// The timer takes its time from the SimClock, so the 1000 ms period is clock time, passing
		// about ten times faster than real time.
		Timer timer = new TimerImpl("SimTimer", true, clock);
		try {
			long start = System.nanoTime();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run(Timer timer) {
					runs.incrementAndGet();
				}
			}, 0L, 1000L);
			Thread.sleep(1500);
			// Real-time runs for a 1 s period: whole seconds elapsed plus the run at zero, so
			// after 1.5 s that is 2, and the clock-driven timer must manage at least 6.
			long realTimeRuns = (System.nanoTime() - start) / 1000000000L + 1;
			assertTrue(runs.get() + " runs", runs.get() >= 3 * realTimeRuns);
		} finally {
			timer.cancel();
		}
	}

	@Test
	public void throwingTaskIsReportedAndRunsAgain() throws Exception {
		final CountDownLatch runs = new CountDownLatch(2);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		// System.err is swapped for a buffer to catch what the timer reports, and restored in
		// finally.
		System.setErr(new PrintStream(err, true));
		Timer timer = new TimerImpl(true);
		try {
			timer.schedule(new TimerTask() {
				@Override
				public void run(Timer timer) {
					runs.countDown();
					throw new IllegalStateException("thrown by the test");
				}
			}, 0L, 10L);
			// Two runs show the task was scheduled again after its first throw.
			assertTrue(runs.await(10, TimeUnit.SECONDS));
		} finally {
			timer.cancel();
			System.setErr(oldErr);
		}
		assertTrue(err.toString().contains("thrown by the test"));
	}

	@Test
	public void simClockPanelStartsFromTypedTime() throws Exception {
		final SimClock clock = new SimClock();
		// Built and clicked on the event thread; component 1 is the text field and component 0 the
		// button that starts the clock.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SimClockPanel panel = new SimClockPanel(clock);
				((JTextField) panel.getComponent(1))
						.setText("Sat, 12 Aug 1995 13:30:00 GMT");
				((JButton) panel.getComponent(0)).doClick();
			}
		});
		// A minute's tolerance allows for the clock running on since the click.
		assertTrue(Math.abs(clock.currentTimeMillis() - 808234200000L) < 60000L);
	}

	@Test
	public void discreteClockFiresTheEventsDueUpToTheNewTime() {
		final List<String> fired = new ArrayList<String>();
		DiscreteClock clock = new DiscreteClock();
		clock.addListener(new DiscreteClockListener() {
			// Due times in order; Long.MAX_VALUE is never reached, so the third is not fired.
			long[] due = { 100, 250, Long.MAX_VALUE };
			int next;

			// Records the event time against the clock's reading, which shows the clock stands at
			// each due time while its event fires.
			public boolean theTimeIs(long now, DiscreteClock c) {
				fired.add(now + "@" + c.currentTimeMillis());
				next++;
				return false;
			}

			public long nextTime() {
				return due[next];
			}
		});
		// Moving to 300 fires 100 and 250 in order and leaves the clock at 300.
		clock.setNow(300);
		assertEquals("[100@100, 250@250]", fired.toString());
		assertEquals(300, clock.currentTimeMillis());
	}

	@Test
	public void newSimClockReadsTheCurrentTime() {
		// A new SimClock that was never started is expected to read within a minute of system
		// time.
		assertTrue(Math.abs(new SimClock().currentTimeMillis() - System.currentTimeMillis()) < 60000L);
	}
}

/*
 * Swing label that shows a Clock's current time as MM/dd/yy HH:mm:ss. setClock schedules a task on
 * a TimerImpl that runs on DefaultClock. Each time the task runs, it hands this label, as a
 * Runnable, to the Swing event thread. There, run() reads the clock and sets the text.
 */
package com.telletro.prop.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ClockLabel extends JLabel implements Runnable {
	private Clock clock;
	private final DateFormat dateFormat;
	private final Date date;
	private Timer timer;

	public ClockLabel(Clock clock, long period) {
		this(clock, period, TimeZone.getDefault());
	}

	public ClockLabel(Clock clock, long period, TimeZone timeZone) {
		this.clock = clock;
		this.dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		this.dateFormat.setTimeZone(timeZone);
		this.date = new Date();
		setClock(clock, period);
	}

	public void run() {
		// Reads the field once so the null check and the time read use the same clock.
		Clock clock = this.clock;
		if (clock != null) {
			this.date.setTime(clock.currentTimeMillis());
			setText(dateFormat.format(date));
		}
	}

	public void setTimeZone(TimeZone tz) {
		this.dateFormat.setTimeZone(tz);
	}

	/**
	 * Cancels any previous timer before swapping clocks, so only one refresh task is scheduled at
	 * a time. A null clock leaves no timer, and the label keeps its last text.
	 */
	public void setClock(Clock clock, long period) {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		this.clock = clock;
		if (clock != null) {
			this.timer = new TimerImpl("ClockLabel", true,
					new DefaultClock());
			this.timer.schedule(new TimerTask() {
				@Override
				public void run(Timer timer) {
					SwingUtilities.invokeLater(ClockLabel.this);
				}
			}, 0L, period);
		}
	}
}

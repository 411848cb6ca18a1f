/*
 * Declares a nested table model with an event interval, a reap interval, a maximum event count,
 * pause, resume and stop controls, and a serializable event whose Type names which of these
 * happened.
 */
package com.telletro.prop.model.table;

import java.io.Serializable;

public interface DetachedEventTableModel extends NestedTableModel {

	public long getInterval();

	public void setInterval(long interval);

	public long getReapInterval();

	public void setReapInterval(long reapInterval);

	public int getMaxEvents();

	public void setMaxEvents(int maxEvents);

	public void pauseEvents();

	public void resumeEvents();

	public boolean isPaused();

	public interface DetachedEventEvent extends Serializable {

		/**
		 * Describes the kind of event.
		 */
		public enum Type {
			IntervalChange,
			ReapIntervalChange,
			MaxEventsChange,
			Pause,
			Resume
		}

		public Type getType();

	}

	public void stop();
}

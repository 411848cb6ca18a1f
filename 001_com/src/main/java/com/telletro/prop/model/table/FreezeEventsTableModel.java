package com.telletro.prop.model.table;

/**
 * While paused, nested model events are queued and delivered on resume.
 */
public interface FreezeEventsTableModel extends NestedTableModel {

	public void pauseEvents();

	public void resumeEvents();

	public boolean isPaused();

	/**
	 * The queued events will be sent on the nested model, and future events
	 * will be sent immediately. Once free is called, any further calls will be
	 * met with an IllegalStateException.
	 */
	public void free();
}

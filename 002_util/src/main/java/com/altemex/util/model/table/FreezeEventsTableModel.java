/*
 * Declares pausing, resuming and freeing events of a nested table model.
 */
package com.altemex.util.model.table;

public interface FreezeEventsTableModel extends NestedTableModel{
	public void pauseEvents();
	public void resumeEvents();
	public boolean isPaused();
	public void free();
}

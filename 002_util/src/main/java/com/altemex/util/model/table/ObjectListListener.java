/*
 * Receives notice of objects being added, removed or updated.
 */
package com.altemex.util.model.table;

public interface ObjectListListener<T extends ListenableObject> {

	public void objectAdded (T obj);
	
	public void objectRemoved (T obj);
	
	public void objectUpdated (T obj);
	
}

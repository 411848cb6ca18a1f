package com.telletro.prop.model.table;

/**
 * callback when changes occur to the list that is behind the table model.
 * 
 * @param T
 *            type of the object that the callback is requested for.
 */
public interface ObjectListListener<T extends ListenableObject> {

	/**
	 * called when an object is added to the list.
	 * @param added the object added
	 * 
	 */
	public void objectAdded(T added);

	/**
	 * called when an object is removed from the list.
	 * @param removed the object removed
	 * 
	 */
	public void objectRemoved(T removed);

	/**
	 * called when an object is changed
	 * @param changed
	 */
	public void objectUpdated(T changed);

}

package com.altemex.util.model.table;

public interface IndexedObjectListTableModel<T extends IndexedListenableObject> extends ObjectListTableModel<T> {

	public T getByKey(Object key);	// will load from the store if not in cache

	/**
	 * With doNotLoad true only objects already held are searched, and a miss returns null.
	 */
	public T getByKey(Object key, boolean doNotLoad);

}

package com.telletro.prop.model.table;

public interface IndexedObjectListTableModel<T extends IndexedListenableObject> extends ObjectListTableModel<T> {
	/**
	 * Get an object using the key as a lookup
	 */
	T getByKey(Object key);

	/**
	 * When doNotLoad is true, only objects already in the model are returned; the store is never
	 * consulted.
	 */
	T getByKey(Object key, boolean doNotLoad);
}

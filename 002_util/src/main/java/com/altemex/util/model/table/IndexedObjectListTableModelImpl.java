/*
 * Keeps a HashMap from each object's key to the object, beside the list the superclass maintains.
 * The _add, _addAll and _remove overrides update the map and call the keyAdded or keyRemoved hook
 * before delegating. getByKey looks in the map under the model lock. On a miss it may load the
 * object from the store and add it to the model.
 */
package com.altemex.util.model.table;

import com.altemex.util.persistence.Store;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A Table model containing objects of type T, indexed by the key
 * of each object.
 * @param <T>  The object type
 */
public class IndexedObjectListTableModelImpl<T extends IndexedListenableObject> extends ObjectListTableModelImpl<T> implements IndexedObjectListTableModel<T> {

	/**
	 * An object whose key is already present replaces the earlier entry, so the map holds one
	 * object per key.
	 */
	private final Map<Object, T> primaryKey;

	public IndexedObjectListTableModelImpl(Class<?> clazz) {
		super(clazz);
		primaryKey = new HashMap<Object, T>();
	}

	public IndexedObjectListTableModelImpl(Class<?> clazz, boolean unique) {
		super(clazz, unique);
		primaryKey = new HashMap<Object, T>();
	}

	public IndexedObjectListTableModelImpl(Class<?> clazz, Store<T> store, boolean unique) {
		super(clazz, store, unique);
		primaryKey = new HashMap<Object, T>();
	}

	public IndexedObjectListTableModelImpl(Class<?> clazz, Store<T> store, boolean unique, int capacity) {
		super(clazz, store, unique, capacity);
		primaryKey = new HashMap<Object, T>(capacity);
	}

	public T getByKey(Object key) { return getByKey(key, false); }
	// load from the store if not found locally
	public T getByKey(Object key, boolean doNotLoad) {
		try {
			// Locking happens inside the try, and the finally block releases the lock on every
			// return path.
			getLock().lock();
			T t = primaryKey.get(key);
			// With doNotLoad set, a miss returns null without touching the store.
			if (t != null || doNotLoad) return t;
			if (getStore() == null) return null;
				t = getStore().load(key);
			if (t == null) return null;
			// The loaded object is added to the model, so it joins the list beside the other
			// entries.
			add(t, true);
			return t;
		} finally {
			getLock().unlock();
		}
	}

	@Override
	protected void _add(int idx, T o) {
		primaryKey.put(o.getKey(), o);
		keyAdded(o.getKey());
		super._add(idx, o);
	}

	@Override
	protected void _addAll(int idx, Collection<? extends T> list) {
		for (T o : list) {
			primaryKey.put(o.getKey(), o);
			keyAdded(o.getKey());
		}
		super._addAll(idx, list);
	}

	@Override
	protected void _remove(int idx, T o) {
		primaryKey.remove(o.getKey());
		keyRemoved(o.getKey());
		super._remove(idx, o);
	}

	@Override
	protected void _update(int idx, T o, int column) {
		super._update(idx, o, column);
	}

	@Override
	protected void _updateAll(int idx, Collection<? extends T> list) {
		super._updateAll(idx, list);
	}

	/**
	 * Both hooks are empty; subclasses can override them to react to key changes.
	 */
	protected void keyAdded(Object key) {}
	protected void keyRemoved(Object key) {}

}

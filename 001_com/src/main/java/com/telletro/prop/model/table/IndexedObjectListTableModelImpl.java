package com.telletro.prop.model.table;

import com.telletro.prop.persistence.Store;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * ObjectTableModel that indexes the objects based on a key
 *
 * <p>
 * keys must be read only for this TableModel to function properly
 *
 * @param <T>
 */
public class IndexedObjectListTableModelImpl<T extends IndexedListenableObject> extends ObjectListTableModelImpl<T> implements
		IndexedObjectListTableModel<T> {
	/** store of objects indexed by key */
	private final Map<Object, T> primaryKey;

	/**
	 * Create a new IndexedObjectListTableModel that does not synchronize with a store
	 *
	 * @param clazz
	 *            object class to wrap
	 */
	public IndexedObjectListTableModelImpl(Class<?> clazz) {
		super(clazz);

		this.primaryKey = new HashMap<Object, T>();
	}

	/**
	 * Create a new IndexedObjectListTableModel that does not synchronize with a store
	 *
	 * @param clazz
	 *            object class to wrap
	 * @param unique
	 *            if no duplicates are allowed in the model
	 */
	public IndexedObjectListTableModelImpl(Class<?> clazz, boolean unique) {
		super(clazz, unique);

		this.primaryKey = new HashMap<Object, T>();
	}

	/**
	 * Create a new IndexedObjectListTableModel that synchronizes with a store
	 *
	 * @param clazz
	 *            object class to wrap
	 * @param store
	 *            persistent store
	 * @param unique
	 *            if no duplicates are allowed in the model
	 */
	public IndexedObjectListTableModelImpl(Class<?> clazz, Store<T> store, boolean unique) {
		super(clazz, store, unique);

		this.primaryKey = new HashMap<Object, T>();
	}

	/**
	 * Create a new IndexedObjectListTableModel that synchronizes with a store
	 *
	 * @param clazz
	 *            object class to wrap
	 * @param store
	 *            persistent store
	 * @param unique
	 *            if no duplicates are allowed in the model
	 * @param capacity
	 *            initial capacity
	 */
	public IndexedObjectListTableModelImpl(Class<?> clazz, Store<T> store, boolean unique, int capacity) {
		super(clazz, store, unique, capacity);

		this.primaryKey = new HashMap<Object, T>(capacity);
	}

	public T getByKey(Object key) {
		return this.getByKey(key, false);
	}

	/**
	 * The map check, the store load and the add all happen under one hold of the model lock.
	 */
	public T getByKey(Object key, boolean doNotLoad) {
		try {
			this.getLock().lock();

			T t = primaryKey.get(key);

			if (t != null) {
				return t;
			}

			// Here t is null, so a miss returns null without loading.
			if (doNotLoad) {
				return t;
			}

			if (this.getStore() == null) {
				return null;
			}

			t = (T) this.getStore().load(key);

			if (t == null) {
				return null;
			}

			// Adding goes through _add, which indexes the key, so later lookups for it hit the
			// map.
			this.add(t, true); // notify listeners...

			return t;
		} finally {
			this.getLock().unlock();
		}
	}

	/**
	 * Add object to the primary key map
	 *
	 * @param o
	 *            object to add
	 */
	@Override
	protected void _add(int idx, T o) {
		// An object whose key equals an existing one replaces that map entry. The map holds one
		// object per key.
		primaryKey.put(o.getKey(), o);

		// post proccess the new PK addition
		this.keyAdded(o.getKey());

		super._add(idx, o);
	}

	@Override
	protected void _addAll(int idx, Collection<? extends T> list) {
		for (T o : list) {
			primaryKey.put(o.getKey(), o);

			// post proccess the new PK addition
			this.keyAdded(o.getKey());
		}

		super._addAll(idx, list);
	}

	@Override
	protected void _remove(int idx, T o) {
		// Removal is by key, so it drops whatever object the key currently maps to, not
		// necessarily o.
		primaryKey.remove(o.getKey());

		// post proccess the PK removal
		this.keyRemoved(o.getKey());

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
	 * Empty hooks for subclasses. They run after the key map has been updated.
	 */
	protected void keyAdded(Object key) {
		;
	}

	protected void keyRemoved(Object key) {
		;
	}
}

/*
 * No-op Store: save, saveAll, update, remove and setFactory ignore their input, load() returns an
 * empty array of the given class, and load(key) and getFactory return null.
 */
package com.altemex.util.persistence;

import java.lang.reflect.Array;
import java.util.Collection;

public class NullStoreImpl<T> implements Store<T> {
	private final Class cls;

    public NullStoreImpl(final Class cls) {
		this.cls = cls;
	}

    @Override
    public T[] load() {
        return (T[]) Array.newInstance(cls, 0);
    }

    public void save(T t) {
    }
    
    public void saveAll(Collection<? extends T> c) {
    }

    public void setFactory(Factory<T> f) {
    }

    public Factory<T> getFactory() {
        return null;
    }

    public void update(T t) {
    }

    public void remove(T t) {
    }

	public T load(Object key) {
		return null;
	}
}

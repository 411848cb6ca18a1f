package com.telletro.prop.persistence;

import java.lang.reflect.Array;
import java.util.Collection;

/** a Store that does not store anything
 */
public class NullStoreImpl<T> implements Store<T> {
	
	private final Class cls;
	
	public NullStoreImpl(Class cls) {
		this.cls = cls;
	}

	/**
	 * Returns an empty array of cls's runtime type, never null.
	 */
	@SuppressWarnings("unchecked") // cast to T[]
    public T[] load() {
		return (T[])Array.newInstance(cls,0);
	}

	public void save(T t) {
		// do nothing
	}

    public void saveAll(Collection<? extends T> c) {
        // do nothing
    }
	
	public void setFactory(Factory<T> f) {
		// do nothing
	}
	
	/**
	 * Always null, even after setFactory.
	 */
	public Factory<T> getFactory() {
		return null;
	}

	public void update(T t) {
		// do nothing
	}
	
	public void remove(T t) {
		// doing nothing
	}

    public T load(Object key) {
        return null;
    }

}

package com.telletro.prop.persistence;

import java.util.Collection;

/** someone interested in Storage can construct this guy,
 *  providing a Store implementation - for example
 *  a JDBC Connection that operates a JDBC driver
 *  and thus creates Records from the driver's ResultSet
 *
 * @param <T> the type of thing stored by this Store
 */
public interface Store<T> {
	/**
	 * @return all things that have been saved to, and subsequently retrieved from, this store
	 */
	T[] load();

    /**
     * Load the object from the store by key
     * @param key key used to retrieve the object from the store
     * @return object with the specified key
     */
    T load(Object key);

    /**
	 * persist this entity
	 * @param t thing to store
	 */
	void save(T t);

    /**
     * Saves every element of c. JdbcStore runs one insert per element and stops at the first
     * failure, after earlier inserts have run. NullStoreImpl ignores the collection.
     */
    void saveAll(Collection<? extends T> c);
	
	/**
	 * save any changes to this updated database object
	 * @param t thing to store
	 */
	void update(T t);
	
	/**
	 * remove this entity from persistence
	 * @param t thing to remove
	 */
	void remove(T t);
	
	/**
	 * @param f the Factory used to convert from a row to a saved object T
	 */
	void setFactory(Factory<T> f);
	
	/**
	 * @return the  Factory used to convert from a row to a saved object T
	 */
	Factory<T> getFactory();
}

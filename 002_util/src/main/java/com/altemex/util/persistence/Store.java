/*
 * Contract for persisting one type: load all or by key, save, update, remove, and hold the
 * Factory.
 */
package com.altemex.util.persistence;

import java.util.Collection;

public interface Store<T> {
    T[] load();
    
    void save(T t);
    
    void saveAll(Collection<? extends T> c);
    
    void update(T t);
    
    void remove(T t);
    
    void setFactory(Factory<T> f);
    
    Factory<T> getFactory();

    T load(Object key);
}

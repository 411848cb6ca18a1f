package com.telletro.prop.array;

/**
 * Common base for small Array implementations.
 * 
 * @param <T>
 */
public abstract class AbstractSmallArray<T> implements Array<T> {

}

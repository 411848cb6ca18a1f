package com.telletro.prop.array;

/**
 * Common base for Array implementations.
 * 
 * @param <T>
 */
public abstract class AbstractArray<T> implements Array<T> {

}

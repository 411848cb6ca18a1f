/*
 * Empty base class implementing Array, extended by AbstractLargeArray.
 */
package com.altemex.util.array;

public abstract class AbstractArray<T> implements Array<T> {

}

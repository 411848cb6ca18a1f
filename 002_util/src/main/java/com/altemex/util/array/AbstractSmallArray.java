/*
 * Empty abstract base that leaves the whole Array contract to subclasses.
 */
package com.altemex.util.array;

public abstract class AbstractSmallArray<T> implements Array<T> {

}

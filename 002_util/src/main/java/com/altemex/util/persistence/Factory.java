/*
 * Builds objects of T from an array of values and describes their persisted fields.
 */
package com.altemex.util.persistence;

public interface Factory<T>
{
    public T construct( Object[] vals );

    public Field[] getFields();
}

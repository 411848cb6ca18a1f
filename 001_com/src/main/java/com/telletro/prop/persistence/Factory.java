/*
 * Turns one row of column values into a T and describes those columns as Fields.
 */
package com.telletro.prop.persistence;

public interface Factory<T> {

    public T construct(Object[] values);
    public Field[] getFields();
}

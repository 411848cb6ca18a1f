/*
 * Source of tuples, returned as an untyped List.
 */
package com.telletro.prop.streambase;

import java.util.List;

public abstract interface TupleProvider {

    public abstract List getTuples();

}

/*
 * Contract for a long-indexed array of doubles with element access, iterators for reading,
 * appending or starting at an index, stream serialization, size and copying.
 */
package com.altemex.util.array;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface OneDimDoubleArray {

    double getAt(long i);

    void setAt(long i, double v);

    Iterator readIterator();

    Iterator appendIterator();

    Iterator iterator(long startPosition);

    void write(DataOutput out) throws IOException;

    void read(DataInput in) throws IOException;

    long size();

    OneDimDoubleArray copyOf();

    interface Iterator {

        double get();

        void set(double d);

        double replace(double d);

    }


}

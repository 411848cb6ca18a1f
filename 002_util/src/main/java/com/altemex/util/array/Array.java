/*
 * Generic long-indexed array contract with element access, read and append iterators, stream
 * serialisation and size; an Iterator moves with next and ends with done.
 */
package com.altemex.util.array;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Array<T> {
	T getAt(long index);
	void setAt(long index, T datum);
	
	Iterator<T> readIterator();
	Iterator<T> appendIterator();
	
	
	void write(DataOutput stream) throws IOException;
	void read(DataInput stream) throws IOException;
	
	long size();
	
	public static interface Iterator<T> {
		void next();
		void done();
		T get();
		void set(T v);
	}
}

package com.telletro.prop.array;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The primary interface for an array-like object, readable by index or
 * through the Iterator interface.
 */
public interface Array<T> {
	/**
	 * Get a single value from the vector.
	 * 
	 * @param idx
	 *            Index of the value to fetch
	 * @return value at that index
	 */
	public T getAt(long idx);

	/**
	 * Set a single value in the vector
	 * 
	 * @param idx
	 *            Location to set
	 * @param val
	 *            Value to set
	 */
	public void setAt(long idx, T val);

	/**
	 * Get an iterator to read all values in this vector.
	 * 
	 * @return Iterator object for reading this vector
	 */
	public Iterator<T> readIterator();

	/**
	 * Get an iterator to append to this vector.
	 * 
	 * @return Iterator object
	 */
	public Iterator<T> appendIterator();

	/**
	 * Write this vector to the output stream.
	 * 
	 * @param stream
	 *            Stream to write to
	 */
	public void write(DataOutput stream) throws IOException;

	/**
	 * Read a previously written vector from a stream into this.
	 * 
	 * @param stream
	 *            DataInput to read from
	 */
	public void read(DataInput stream) throws IOException;

	/**
	 * Lets caller know how many elements are present in the Array
	 * @return long number of elements
	 */
	public long size();

	/**
	 * Cursor over an Array. Unlike java.util.Iterator, next() returns nothing and there is no
	 * hasNext(). Values are read with get(), and the caller tracks the end, for example with
	 * Array.size().
	 */
	public interface Iterator<T> {
		public void next();

		public void done();

		public T get();

		public void set(T val);
	}

}

/*
 * Contract for a table of Object rows, addressed by cell or by row, with read and append iterators
 * narrowed to Object[].
 */
package com.altemex.util.array;

public interface TwoDimObjectArray extends Array<Object[]> {

	Object getAt(long i, long j);

	void setAt(long i, long j, Object v);

	public interface ObjectIterator extends Array.Iterator<Object[]> {

	}

	public ObjectIterator readIterator();

	public ObjectIterator appendIterator();

}

/*
 * Contract for a table of int rows, addressed by cell or by row, with read and append iterators
 * narrowed to int[].
 */
package com.altemex.util.array;

public interface TwoDimIntArray extends Array<int[]> {

	int getAt(long i, long j);

	void setAt(long i, long j, int v);

	public interface IntIterator extends Array.Iterator<int[]> {

	}

	public IntIterator readIterator();

	public IntIterator appendIterator();

}

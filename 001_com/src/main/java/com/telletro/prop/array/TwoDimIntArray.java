/*
 * Declares a two-dimensional int array with int[] rows, cell access and row iterators.
 */
package com.telletro.prop.array;

public interface TwoDimIntArray extends Array<int[]>
{
	int getAt(long i, long j);
	
	void setAt(long i, long j, int b);
	
	static interface IntIterator extends Array.Iterator<int[]>
	{
		
	}

	IntIterator readIterator();
	
	IntIterator appendIterator();
}

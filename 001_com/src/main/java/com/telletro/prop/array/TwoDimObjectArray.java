/*
 * Declares a two-dimensional array of objects with Object[] rows, cell access and row iterators.
 */
package com.telletro.prop.array;

public interface TwoDimObjectArray extends Array<Object[]>
{
	Object getAt(long i, long j);
	
	void setAt(long i, long j, Object b);
	
	static interface ObjectIterator extends Array.Iterator<Object[]>
	{
		
	}

	ObjectIterator readIterator();
	
	ObjectIterator appendIterator();
}

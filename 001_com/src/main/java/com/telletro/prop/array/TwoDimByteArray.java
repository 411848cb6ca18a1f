/*
 * Declares a two-dimensional byte array whose rows are byte[] values, with cell access and row
 * iterators.
 */
package com.telletro.prop.array;

public interface TwoDimByteArray extends Array<byte[]>
{

	byte getAt(long i, long j);

	void setAt(long i, long j, byte b);

	static interface ByteIterator extends Array.Iterator<byte[]>
	{

	}

	ByteIterator readIterator();

	ByteIterator appendIterator();

	ByteIterator iterator(long l);

}

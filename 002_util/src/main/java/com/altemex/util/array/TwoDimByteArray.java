/*
 * Contract for a growable table of equal-length byte rows, addressed by byte or by whole row, with
 * read, append and positional iterators.
 */
package com.altemex.util.array;

public interface TwoDimByteArray extends Array<byte[]> {

	byte getAt(long i, long j);

	void setAt(long i, long j, byte v);

	public interface ByteIterator extends Array.Iterator<byte[]> {

	}

	public ByteIterator readIterator();

	public ByteIterator appendIterator();

	public ByteIterator iterator(long position);

}

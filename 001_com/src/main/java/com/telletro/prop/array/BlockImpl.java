/*
 * Presents a window of length elements starting at offset in another OneDimDoubleArray, shifting
 * each index by offset and writing straight through to the backing array; stream I/O, copying and
 * append or read iterators throw UnsupportedOperationException.
 */
package com.telletro.prop.array;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BlockImpl implements Block {

	/**
	 * Wraps an iterator of the backing array and counts every get, replace or set, throwing once
	 * the count reaches extent so a walk cannot leave the block.
	 */
	private static class BoundsCheckIter implements OneDimDoubleArray.Iterator {
		private final OneDimDoubleArray.Iterator itr;
		private final long extent;
		private long position;

		BoundsCheckIter(OneDimDoubleArray.Iterator itr, long extent) {
			this.itr = itr;
			this.extent = extent;
		}

		public double get() {
			if (position++ >= extent) {
				throw new IllegalStateException(
						"Iterator is beyond its max extent " + extent);
			}
			return itr.get();
		}

		public double replace(double val) {
			if (position++ >= extent) {
				throw new IllegalStateException(
						"Iterator is beyond its max extent " + extent);
			}
			return itr.replace(val);
		}

		public void set(double val) {
			if (position++ >= extent) {
				throw new IllegalStateException(
						"Iterator is beyond its max extent " + extent);
			}
			itr.set(val);
		}

	}

	private final long offset;
	private final long length;
	private final OneDimDoubleArray arr;

	protected BlockImpl(OneDimDoubleArray arr, long offset, long length) {
		this.arr = arr;
		this.offset = offset;
		this.length = length;
	}

	public OneDimDoubleArray.Iterator appendIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The limit is what remains after the start: for length 10 and position 4 the wrapper allows 6
	 * steps, over backing indices offset+4 through offset+9.
	 */
	public OneDimDoubleArray.Iterator iterator(long position) {

		return new BoundsCheckIter(arr.iterator(offset + position), length
				- position);
	}

	public OneDimDoubleArray copyOf() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The index is only shifted, not compared with length, so any value reaches the backing array.
	 */
	public double getAt(long i) {
		return arr.getAt(offset + i);
	}

	public void setAt(long i, double d) {
		arr.setAt(offset + i, d);
	}

	public long getOffset() {
		return offset;
	}

	public void read(DataInput stream) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void write(DataOutput stream) throws IOException {
		throw new UnsupportedOperationException();
	}

	public OneDimDoubleArray.Iterator readIterator() {
		throw new UnsupportedOperationException();
	}

	public long size() {
		return length;
	}

}

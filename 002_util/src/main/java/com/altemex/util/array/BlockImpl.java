/*
 * Presents the length elements starting at offset in another OneDimDoubleArray as an array of its
 * own, translating indices by adding offset. Only element access and bounds-checked iterators
 * work; the other operations throw UnsupportedOperationException.
 */
package com.altemex.util.array;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BlockImpl implements Block {
	private final long offset;
	private final long length;
	private final OneDimDoubleArray arr;
	
	/**
	 * Wraps an iterator of the backing array and lets at most extent get, replace or set calls
	 * through; position counts every call, including the one that throws.
	 */
	private static class BoundsCheckIter implements com.altemex.util.array.OneDimDoubleArray.Iterator {
		private final com.altemex.util.array.OneDimDoubleArray.Iterator itr;
		private final long extent;
		private long position;

		BoundsCheckIter(com.altemex.util.array.OneDimDoubleArray.Iterator itr, long extent) {
			this.itr = itr;
			this.extent = extent;
		}
		
		public double get() {
			if( position++ >= extent ) {
				throw new IllegalStateException(new StringBuilder("Iterator is beyond its max extent ").append(extent).toString());
			}
			return itr.get();
		}

		public double replace(double d) {
			if( position++ >= extent ) {
				throw new IllegalStateException(new StringBuilder("Iterator is beyond its max extent ").append(extent).toString());
			}
			return itr.replace(d);
		}

		public void set(double v) {
			if( position++ >= extent ) {
				throw new IllegalStateException(new StringBuilder("Iterator is beyond its max extent ").append(extent).toString());
			}
			itr.set(v);
		}
	}
	
	protected BlockImpl(OneDimDoubleArray arr, long offset, long length) {
		this.arr = arr;
		this.offset = offset;
		this.length =  length;
	}

	public com.altemex.util.array.OneDimDoubleArray.Iterator appendIterator() {
		throw new UnsupportedOperationException();
	}

	public com.altemex.util.array.OneDimDoubleArray.Iterator iterator(
			long position) {
		// The extent is what remains of the block from position: with length 10 and position 4,
		// the iterator starts at backing index offset plus 4 and allows 6 calls.
		return new BoundsCheckIter(arr.iterator(offset + position),length-position);
	}

	public OneDimDoubleArray copyOf() {
		throw new UnsupportedOperationException();
	}

	/**
	 * No range check here, so indices outside 0 to length reach the backing array directly.
	 */
	public double getAt(long i) {
		return arr.getAt(offset+i);
	}



	public void setAt(long i, double v) {
		arr.setAt(offset+i,v);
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

	public com.altemex.util.array.OneDimDoubleArray.Iterator readIterator() {
		throw new UnsupportedOperationException();
	}

	public long size() {
		return length;
	}

}

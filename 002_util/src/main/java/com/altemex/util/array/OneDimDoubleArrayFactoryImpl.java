/*
 * Hands out fixed-length views that each cover a separate, consecutive stretch of one shared
 * backing array. allocate moves a running offset forward by the requested length, and each view
 * adds its own offset to an index before it reads from or writes to the source. Storage is never
 * taken back, so the total space used only grows. The views' streaming and copy operations throw
 * UnsupportedOperationException, and only indexed access works on them.
 */
package com.altemex.util.array;

import com.altemex.util.Random;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class OneDimDoubleArrayFactoryImpl implements OneDimDoubleArrayFactory {

	private static class OneDimDoubleArrayImpl implements OneDimDoubleArray {

		private final OneDimDoubleArray source;
		private final long offset;
		/**
		 * allocated is the fixed capacity of the window. size is one past the highest index
		 * touched so far, so it can be smaller than allocated.
		 */
		private final long allocated;
		private long size;
		
		OneDimDoubleArrayImpl(OneDimDoubleArray source, long offset, long length) {
			this.source = source;
			this.offset = offset;
			this.size = 0;
			this.allocated = length;
		}
		
		public OneDimDoubleArray copyOf() {
			throw new UnsupportedOperationException();
		}

		public Iterator appendIterator() {
			throw new UnsupportedOperationException();
		}

		public Iterator iterator(long position) {
			return source.iterator(position + offset);
		}

		public double getAt(long i) {
			if(i >= allocated)
				throw new ArrayIndexOutOfBoundsException("Trying to get index "+i+" where allocated length is "+allocated);
			// A read beyond the current size also extends size, in the same way a write does.
			if(i >= size) {
				size = i+1;
			}
			return source.getAt(i+offset);
		}

		public void read(DataInput stream) throws IOException {
			throw new UnsupportedOperationException();
		}

		public Iterator readIterator() {
			throw new UnsupportedOperationException();
		}

		public void setAt(long i, double v) {
			if(i >= allocated)
				throw new ArrayIndexOutOfBoundsException("Trying to get index "+i+" where allocated length is "+allocated);
			source.setAt(i+offset, v);
			size = i >= size ? i+1: size;
		}

		public long size() {
			return size;
		}

		public void write(DataOutput stream) throws IOException {
			throw new UnsupportedOperationException();
		}

	}

	private final OneDimDoubleArray source;
	private long totalAllocated;

	public OneDimDoubleArrayFactoryImpl(OneDimDoubleArray source) {
		this.source = source;
		totalAllocated = 0;
	}

	/**
	 * Bump allocation: with three calls of allocate(5), the windows start at source indices 0, 5
	 * and 10, and totalAllocated ends at 15.
	 */
	public OneDimDoubleArray allocate(long n) {
		OneDimDoubleArray arr = new OneDimDoubleArrayImpl(source, totalAllocated, n);
		totalAllocated += n;
		return arr;
	}

	public OneDimDoubleArray copyOf(OneDimDoubleArray src) {
		OneDimDoubleArray dst = allocate(src.size());
		for(long i = 0; i < src.size(); i++) {
			dst.setAt(i, src.getAt(i));
		}
		return dst;
	}

	/**
	 * Windows are never reclaimed, and totalAllocated never shrinks.
	 */
	public void free(OneDimDoubleArray arr) {}
	
	/**
	 * Demo: fills five windows of five slots with random values, then prints them back, which
	 * shows that the windows do not overlap.
	 */
	public static void main(String[] args) throws IOException {
		OneDimDoubleArrayFactory factory = new OneDimDoubleArrayFactoryImpl(new SmallOneDimDoubleArray());
		long I = 5, J = 5;
		OneDimDoubleArray[] arr = new OneDimDoubleArray[(int)I];
		for(long i = 0; i < I; i++) {
			arr[(int)i] = factory.allocate(J);
			for(long j = 0; j < J; j++) {
				double d = Random.nextDouble();
				System.out.println(i+","+j+"\t"+d);
				arr[(int)i].setAt(j, d);
			}
		}
		for(long i = 0; i < I; i++) {
			for(long j = 0; j < J; j++) {
				double d = arr[(int)i].getAt(j);
				System.out.println(i+","+j+"\t"+d);
			}
		}

	}
	public String toString() {
		return "Wrapped:"+source.toString();
	}

}

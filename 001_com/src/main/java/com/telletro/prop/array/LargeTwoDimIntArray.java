/*
 * Keeps rows of ints on top of a byte-row array: each row of width ints is stored as width*4
 * bytes, and Bits converts int j at byte offset j*4. Every read, write and iterator step goes
 * through the byte array's whole rows, so changing a single int rewrites its full row.
 */
package com.telletro.prop.array;

import com.telletro.prop.io.Bits;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Implementation of {@link TwoDimIntArray} for ints, backed by a {@link LargeTwoDimByteArray}
 * 
 *
 */
public class LargeTwoDimIntArray implements TwoDimIntArray {

	/**
	 * Wraps a byte iterator and decodes the current byte row into its own int buffer, which the
	 * next get overwrites.
	 */
	private static class IntIteratorImpl implements IntIterator {

		private final TwoDimByteArray.ByteIterator	itr;
		private final int[]					buffer;

		IntIteratorImpl(TwoDimByteArray.ByteIterator itr, int width) {
			this.itr = itr;
			this.buffer = new int[width];
		}

		public void done() {
			itr.done();
		}

		public int[] get() {
			byte[] b = itr.get();
			for (int j = 0; j < buffer.length; j++) {
				buffer[j] = Bits.getInt(b, j * 4);
			}
			return buffer;
		}

		public void next() {
			itr.next();
		}

		/**
		 * Starts from the current row's bytes, so ints past i.length keep their stored values.
		 */
		public void set(int[] i) {
			byte[] b = itr.get();
			for (int j = 0; j < i.length; j++) {
				Bits.putInt(b, j * 4, i[j]);
			}
			itr.set(b);
		}

	}

	private final TwoDimByteArray	data;
	private int[]						buffer;
	private int										width; // in number of ints

	public LargeTwoDimIntArray(int width) throws IOException {
		this.width = width;
		// A width of 3 ints gives 3*32/8 = 12 bytes per row, and int j starts at byte 4*j.
		data = new LargeTwoDimByteArray(width * Integer.SIZE / Byte.SIZE);
		buffer = new int[width];
	}

	public IntIterator appendIterator() {
		return new IntIteratorImpl(data.appendIterator(), width);
	}

	public int getAt(long i, long j) {
		return Bits.getInt(data.getAt(i), (int) (j * Integer.SIZE / Byte.SIZE));
	}

	public IntIterator readIterator() {
		return new IntIteratorImpl(data.readIterator(), width);
	}

	public void setAt(long i, long j, int v) {
		
		// Fetches the row, patches four bytes, then stores the full row back.
		byte [] b = data.getAt(i);
		Bits.putInt(b, (int) (j * Integer.SIZE / Byte.SIZE), v);
		data.setAt(i, b);
	}

	/**
	 * Returns the one shared buffer, so a later getAt overwrites earlier results.
	 */
	public int[] getAt(long i) {
		byte[] b = data.getAt(i);
		for (int j = 0; j < width; j++)
			buffer[j] = Bits.getInt(b, j * Integer.SIZE / Byte.SIZE);

		return buffer;
	}

	/**
	 * Expects the int width written by write, ahead of the byte array's own width, count and rows.
	 */
	public void read(DataInput stream) throws IOException {
		width = stream.readInt();
		buffer = new int[width];
		data.read(stream);
	}

	public void setAt(long i, int[] v) {
		byte[] b = data.getAt(i);
		for (int j = 0; j < width; j++)
			Bits.putInt(b, j * Integer.SIZE / Byte.SIZE, v[j]);

		data.setAt(i, b);		
	}

	public void write(DataOutput stream) throws IOException {
		stream.writeInt(width);
		data.write(stream);		
	}	
	
	/* (non-Javadoc)
	 * @see com.telletro.prop.array.TwoDimIntArray#size()
	 */
	public long size() {
		return data.size();
	}
}

/*
 * Stores fixed-width byte rows one after another in a single byte array, so row i, column j sits
 * at i * width + j. Every accessor calls ensureSize, which raises count to cover the row index and
 * grows the storage; reading an unwritten row returns zeros and still extends the array. Whole-row
 * reads copy into a per-thread buffer, and the iterator is a row cursor over getAt and setAt.
 * write emits width, row count and the raw bytes; read either loads a fresh array or, when rows
 * already exist, appends the stream's rows after them.
 */
package com.altemex.util.array;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;

public class SmallTwoDimByteArray extends AbstractSmallArray<byte[]> implements TwoDimByteArray, Serializable {

	/**
	 * A row cursor that starts one before its first row, so next must be called before get or set.
	 * Once done is called, every further call throws IllegalStateException.
	 */
	private class IteratorImpl implements TwoDimByteArray.ByteIterator {

		private final boolean append;
		private boolean done = false;
		private long position;
		/**
		 * Per-iterator copy target: get copies the row here, so the result is overwritten by the
		 * next get on this iterator.
		 */
		private byte[] buf = new byte[width];

		/**
		 * Positional iterators are always appending, so set works; position - 1 makes the first
		 * next land on position.
		 */
		IteratorImpl(long position) {
			this.append = true;
			this.position = position - 1;
		}

		/**
		 * An append cursor starts at count - 1, so the first next reaches the first free row; a
		 * read cursor starts at -1, so next reaches row 0.
		 */
		IteratorImpl(boolean append) {
			this.append = append;
			if (append)
				position = count - 1;
			else
				position = -1;
		}

		public long current() {
			return position;
		}

		@Override
		public void done() {
			throwDone();
			done = true;
		}

		void throwDone() {
			if (done)
				throw new IllegalStateException("This iterator is done");
		}

		@Override
		public byte[] get() {
			throwDone();
			System.arraycopy(getAt(position), 0, buf, 0, width);
			return buf;
		}

		@Override
		public void next() {
			throwDone();
			++position;
		}

		@Override
		public void set(byte[] value) {
			throwDone();
			if (append)
				setAt(position, value);
			else
				throw new IllegalStateException("Cannot set bytes on a non-appending iterator.");
		}

		/**
		 * Marks the iterator done at collection if the caller did not.
		 */
		@Override
		protected void finalize() throws Throwable {
			if (!done)
				done();
			super.finalize();
		}

	}

	private byte[] data;
	private ThreadLocal<SoftReference<byte[]>> buffer;
	private int width;
	private long count;

	private void init(long length, int width) {
		this.width = width;
		data = new byte[(int) (length * width)];
		buffer = new ThreadLocal<SoftReference<byte[]>>();
	}

	public SmallTwoDimByteArray(long length, int width) {
		init(length, width);
	}

	/**
	 * Yields a width-length array from the calling thread's soft reference, creating one when the
	 * ThreadLocal holds none or its referent was cleared.
	 */
	private byte[] buffer() {
		SoftReference<byte[]> srB = buffer.get();
		byte[] b = srB == null ? null : srB.get();
		if (srB == null || b == null) {
			b = new byte[width];
			srB = new SoftReference<byte[]>(b);
		}
		return b;
	}

	private long pos(long i, long j) {
		return i * width + j;
	}

	@Override
	public byte getAt(long i, long j) {
		ensureSize(i);
		return data[(int) pos(i, j)];
	}

	@Override
	public void setAt(long i, long j, byte v) {
		ensureSize(i);
		data[(int) pos(i, j)] = v;
	}

	public void ensureSize(long idx) {
		if (idx >= count)
			count = idx + 1;
		// Storage grows to 1.5 times the byte length plus one row, or exactly up to row idx if
		// that is larger. For example, width 4, 8 bytes and idx 5 gives max(16, 24) = 24 bytes,
		// which is six rows.
		if (idx >= data.length / width) {
			byte[] _data = new byte[(int) Math.max(3 * data.length / 2 + width, (idx + 1) * width)];
			System.arraycopy(data, 0, _data, 0, data.length);
			data = _data;
		}
	}

	@Override
	public byte[] getAt(long i) {
		ensureSize(i);
		byte[] b = buffer();
		System.arraycopy(data, (int) pos(i, 0), b, 0, width);
		return b;
	}

	@Override
	public void setAt(long i, byte[] v) {
		if (v.length != width)
			throw new IllegalArgumentException(new StringBuilder("Argument has length ").append(v.length).append(" where ").append(width).append(" was expected.").toString());
		ensureSize(i);
		System.arraycopy(v, 0, data, (int) pos(i, 0), v.length);
	}

	/**
	 * Java serialization reuses the binary read and write; the fields start at default values, so
	 * count is 0 and read takes the fresh-array branch.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		read(in);
	}

	private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
		write(out);
	}

	@Override
	public void read(DataInput in) throws IOException {
		// Append mode: existing rows stay, the stream's rows go after them, and the widths must
		// match.
		if (count > 0) {
			int width = in.readInt();
			if (this.width != width)
				throw new IllegalArgumentException(new StringBuilder("Attempt to append data of width ").append(width).append(" to array of width ").append(this.width).toString());
			long count = in.readLong();
			// Keeps the int-indexed storage in range: existing rows plus new rows plus one, times
			// width, must fit in an int.
			if (count < 0 || (this.count + count + 1) * (long) width > Integer.MAX_VALUE)
				throw new IOException(new StringBuilder("Invalid row count ").append(count).toString());
			long start = this.count;
			// ensureSize already sets count to start + count; with zero incoming rows,
			// ensureSize(start - 1) changes nothing.
			ensureSize(start + count - 1);
			in.readFully(data, (int) pos(start, 0), (int) (width * count));
			this.count = start + count;
		} else {
			int width = in.readInt();
			long count = in.readLong();
			// width * count is computed in long because count is a long.
			if (width < 0 || count < 0 || width * count > Integer.MAX_VALUE)
				throw new IOException(new StringBuilder("Invalid array dimensions ").append(count).append(" x ").append(width).toString());
			// init(0, width) starts from empty storage and a new per-thread buffer; the first
			// ensureSize grows it to one row.
			init(0, width);
			this.count = 0;
			// Zero-width rows hold no bytes, so only the row count is taken from the stream.
			if (width > 0) {
				// storage grows with the rows actually read rather than the declared count
				for (long r = 0; r < count; ++r) {
					ensureSize(r);
					in.readFully(data, (int) pos(r, 0), width);
				}
			} else
				this.count = count;
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(width);
		out.writeLong(count);
		// Only the used rows are written; read expects an int width, a long count, then width *
		// count bytes.
		out.write(data, 0, (int) (width * count));
	}

	@Override
	public long size() {
		return count;
	}

	@Override
	public ByteIterator readIterator() {
		return new IteratorImpl(false);
	}

	@Override
	public ByteIterator appendIterator() {
		return new IteratorImpl(true);
	}

	@Override
	public ByteIterator iterator(long position) {
		return new IteratorImpl(position);
	}

}

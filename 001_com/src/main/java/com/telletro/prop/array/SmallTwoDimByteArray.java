/*
 * Keeps fixed-width rows of bytes packed one after another in a single byte array, so element (i,
 * j) sits at i * width + j. Any access to row i goes through ensureSize, which raises the row
 * count to i + 1 and grows storage when needed. Iterators hold a row cursor that next advances.
 * They start one row before their first target, so next must be called before the first get or
 * set. read either loads a fresh array or appends rows to one that already holds rows, and Java
 * serialization goes through the same read and write.
 */
package com.telletro.prop.array;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;

public class SmallTwoDimByteArray extends AbstractSmallArray<byte[]> implements TwoDimByteArray, Serializable
{
	private byte[] data;
	private ThreadLocal<SoftReference<byte[]>> buffer;
	private int width;
	private long count;

	private class IteratorImpl implements ByteIterator
	{
		private final boolean append;
		private boolean done = false;
		private long position;
		/**
		 * get copies each row into this buffer, so an array returned by one get is overwritten by
		 * the next.
		 */
		private byte[] buf = new byte[width];
		
		IteratorImpl(long position)
		{
			append = true;
			// Starting one row early lets the first next() land on position; append is true, so
			// set is allowed.
			this.position = position - 1;
		}
		
		IteratorImpl(boolean append)
		{
			this.append = append;
			if (append)
			{
				// An appending cursor starts at the last row, so its first next() moves to count,
				// the first new row.
				position = count - 1;
			}
			else
			{
				position = -1;
			}
		}
		
		public long current()
		{
			return position;
		}
		
		public void done()
		{
			throwDone();
			done = true;
		}
		
		void throwDone()
		{
			if (done)
			{
				throw new IllegalStateException("This iterator is done");
			}
		}
		
		public byte[] get()
		{
			throwDone();
			System.arraycopy(getAt(position), 0, buf, 0, width);
			return buf;
		}
		
		public void next()
		{
			throwDone();
			position++;
		}
		
		public void set(byte[] b)
		{
			throwDone();
			if (append)
			{
				SmallTwoDimByteArray.this.setAt(position, b);
			}
			else
			{
				// Read iterators only fetch rows.
				throw new IllegalStateException("Cannot set bytes on a non-appending iterator.");
			}
		}
		
		protected void finalize() throws Throwable
		{
			// An iterator still open when collected is marked done.
			if (!done)
			{
				done();
			}
			super.finalize();
		}
		
	}
	
	private void init(long length, int width)
	{
		this.width = width;
		data = new byte[(int)(length * width)];
		buffer = new ThreadLocal<SoftReference<byte[]>>();
	}
	
	public SmallTwoDimByteArray(long length, int width)
	{
		init(length, width);
	}
	
	private byte[] buffer()
	{
		SoftReference<byte[]> srB = buffer.get();
		byte[] b = srB == null ? null : srB.get();
		if (srB == null || b == null)
		{
			b = new byte[width];
			srB = new SoftReference<byte[]>(b);
		}
		return b;
	}
	
	private long pos(long i, long j)
	{
		return i * width + j;
	}
	
	
	public byte getAt(long i, long j)
	{
		ensureSize(i);
		return data[(int) pos(i, j)];
	}

	public void setAt(long i, long j, byte v)
	{
		ensureSize(i);
		data[(int) pos(i, j)] = v;
	}

	public void ensureSize(long idx)
	{
		if (idx >= count)
		{
			count = idx + 1;
		}
		if (idx >= data.length / width)
		{
			// Growth is 1.5 times the byte length plus one row, or just enough for row idx if
			// larger. With width 4, 8 bytes and idx 5: max(12 + 4, 24) = 24 bytes, which is 6
			// rows.
			byte[] _data = new byte[(int) Math.max(3 * data.length / 2 + width, (idx + 1) * width)];
			System.arraycopy(data, 0, _data, 0, data.length);
			data = _data;
		}
	}

	public byte[] getAt(long i)
	{
		ensureSize(i);
		byte[] b = buffer();
		System.arraycopy(data, (int) pos(i, 0), b, 0, width);
		return b;
	}

	public void setAt(long i, byte[] v)
	{
		// A row must be exactly width bytes long.
		if (v.length != width)
		{
			throw new IllegalArgumentException("Argument has length " + v.length + " where " + width + " was expected.");
		}
		ensureSize(i);
		System.arraycopy(v, 0, data, (int) pos(i, 0), v.length);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		read(in);
	}

	private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
	{
		write(out);
	}
	
	@Override
	public void read(DataInput in) throws IOException
	{
		// With rows already present, the stream's width must match and its rows are appended after
		// them. For example, count 3 and a stream count of 2 call ensureSize(4), read at byte 3 *
		// width and leave count 5. Otherwise the stream's width and count replace everything.
		if (count > 0)
		{
			int width = in.readInt();
			if (this.width != width)
			{
				throw new IllegalArgumentException("Attempt to append data of width " + width + " to array of width " + this.width);
			}
			long count = in.readLong();
			long start = this.count;
			ensureSize(start + count - 1);
			
			in.readFully(data, (int)(start * width), (int)(width * count));
			
			this.count = start + count;
		}
		else
		{
			this.width = in.readInt();
			this.count = in.readLong();
			init(this.count, this.width);
			
			in.readFully(data, 0, (int)(this.width * this.count));
		}
	}
	
	@Override
	public void write(DataOutput out) throws IOException
	{
		out.writeInt(width);
		out.writeLong(count);
		// Only the bytes of the count rows in use are written.
		out.write(data, 0, (int)(width * count));
	}
	
	public long size()
	{
		return count;
	}

	@Override
	public ByteIterator readIterator()
	{
		return new IteratorImpl(false);
	}

	@Override
	public ByteIterator appendIterator()
	{
		return new IteratorImpl(true);
	}

	@Override
	public ByteIterator iterator(long position)
	{
		return new IteratorImpl(position);
	}
}

/*
 * Stores a growable sequence of doubles, either directly in a double[] or, when compact, as ints
 * converted through Bits.toIntPrice and Bits.fromIntPrice. Every indexed read and write goes
 * through touch, which grows storage and raises size so the index becomes valid. Iterators simply
 * walk positions through getAt and setAt. read and write exchange the flag, the count and the
 * elements with data streams, and the next field lets other code chain instances.
 */
package com.telletro.prop.array;

import com.telletro.prop.io.Bits;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class SmallOneDimDoubleArray implements OneDimDoubleArray
{
	protected SmallOneDimDoubleArray next;
	
	public SmallOneDimDoubleArray getNext()
	{
		return next;
	}
	
	public void setNext(SmallOneDimDoubleArray next)
	{
		this.next = next;
	}
	
	/**
	 * Cursor that moves one slot forward after each get, set or replace; writing past the end
	 * grows the array through setAt.
	 */
	private static class IteratorImpl implements Iterator
	{
		private long position = 0;
		private final SmallOneDimDoubleArray arr;
		
		IteratorImpl(SmallOneDimDoubleArray arr, long position)
		{
			this.arr = arr;
			this.position = position;
		}
		
		public double replace(double d)
		{
			double p = arr.getAt(position);
			arr.setAt(position, d);
			position += 1;
			return p;
		}
		
		public double get()
		{
			return arr.getAt(position++);
		}
		
		public void set(double b)
		{
			arr.setAt(position++, b);
		}
	}
	
	private double[] dblData;
	private int[] intData;
	private int size;
	private boolean compact;
	
	public SmallOneDimDoubleArray()
	{
		this(0, false);
	}
	
	public void reset(int n)
	{
		// touch(n - 1) makes room for n entries; then size is cleared and the storage zeroed, so
		// capacity is kept but content is dropped.
		touch(n - 1);
		size = 0;
		
		if (compact)
		{
			Arrays.fill(intData, 0);
		}
		else
		{
			Arrays.fill(dblData, 0.0);
		}
	}
	
	@Override
	public OneDimDoubleArray copyOf()
	{
		// The copy gets the same capacity, but only the first size entries are copied.
		SmallOneDimDoubleArray dst = new SmallOneDimDoubleArray((compact ? intData.length : dblData.length), compact);
		if (compact)
		{
			System.arraycopy(intData, 0, dst.intData, 0, size);
		}
		else
		{
			System.arraycopy(dblData, 0, dst.dblData, 0, size);
		}
		dst.size = size;
		return dst;
	}

	public SmallOneDimDoubleArray(int initialCapacity, boolean compact)
	{
		this.compact = compact;
		if (compact)
		{
			intData = new int[initialCapacity];
		}
		else
		{
			dblData = new double[initialCapacity];
		}
	}
	
	public long size()
	{
		return size;
	}
	
	@Override
	public Iterator iterator(long position)
	{
		return new IteratorImpl(this, position);
	}
	
	@Override
	public Iterator appendIterator()
	{
		// Starts at size, so each set writes just after the last element.
		return new IteratorImpl(this, size);
	}
	
	@Override
	public double getAt(long i)
	{
		// Reading past the end also extends size: getAt(9) on an empty array leaves size 10,
		// filled with zeroed storage.
		touch((int)i);
		if (compact)
		{
			return Bits.fromIntPrice(intData[(int)i]);
		}
		else
		{
			return dblData[(int)i];
		}
	}
	
	public void read(DataInput stream) throws IOException
	{
		// Replaces the current contents; capacity becomes exactly the stored size.
		compact = stream.readBoolean();
		size = stream.readInt();
		if (compact)
		{
			intData = new int[size];
			for(int i=0; i<size; i++)
			{
				intData[i] = stream.readInt();
			}
		}
		else
		{
			dblData = new double[size];
			for(int i=0; i<size; i++)
			{
				dblData[i] = stream.readDouble();
			}
		}
	}
	

	@Override
	public Iterator readIterator()
	{
		return new IteratorImpl(this, 0);
	}
	
	// Grows the backing storage so that index i fits and extends the logical size to cover it.
	private void touch(int i)
	{
		if (compact)
		{
			if (i >= intData.length)
			{
				// Growth is twice the old capacity plus two, or i + 1 if larger: capacity 4 and
				// index 20 gives max(10, 21) = 21.
				int[] intData = new int[Math.max((this.intData.length + 1) * 2, i + 1)];
				System.arraycopy(this.intData, 0, intData, 0, this.intData.length);
				this.intData = intData;
			}
		}
		else
		{
			if (i >= dblData.length)
			{
				double[] dblData = new double[Math.max((this.dblData.length + 1) * 2, i + 1)];
				System.arraycopy(this.dblData, 0, dblData, 0, this.dblData.length);
				this.dblData = dblData;
			}
		}
	
		if (i >= size)
		{
			size = i+1;
		}
	}
	
	@Override
	public void setAt(long i, double v)
	{
		touch((int)i);
		if (compact)
		{
			intData[(int)i] = Bits.toIntPrice(v);
		}
		else
		{
			dblData[(int)i] = v;
		}
	}
	
	public void write(DataOutput stream) throws IOException
	{
		stream.writeBoolean(compact);
		// Only the logical size is written, not any spare capacity.
		int size = this.size;
		stream.writeInt(size);
		if (compact)
		{
			for(int i=0; i<size; i++)
			{
				stream.writeInt(intData[i]);
			}
		}
		else
		{
			for(int i=0; i<size; i++)
			{
				stream.writeDouble(dblData[i]);
			}
		}
	}
}

/*
 * Hands out in-memory double arrays and keeps running counts of how many arrays were allocated and
 * freed and how many doubles each side covered, which toString reports. copyOf allocates through
 * allocate, so its copies are counted too, and every array gets the compact setting chosen at
 * construction.
 */
package com.telletro.prop.array;

public class OneDimDoubleArrayMemFactory implements OneDimDoubleArrayFactory
{
	private final boolean compact;
	
	long allocCount = 0;
	long allocTotal = 0;
	long freeCount = 0;
	long freeTotal = 0;
	
	public OneDimDoubleArrayMemFactory()
	{
		this(false);
	}
	
	public OneDimDoubleArrayMemFactory(boolean compact)
	{
		this.compact = compact;
	}
	
	@Override
	public OneDimDoubleArray copyOf(OneDimDoubleArray src)
	{
		OneDimDoubleArray dst = allocate(src.size());
		for(long i=0; i<src.size(); i++)
		{
			dst.setAt(i, src.getAt(i));
		}
		return dst;
	}
	
	@Override
	public OneDimDoubleArray allocate(long n)
	{
		allocCount++;
		allocTotal += n;
		// n is narrowed to int before it becomes the new array's initial capacity.
		return new SmallOneDimDoubleArray((int)n, compact);
	}
	
	@Override
	public void free(OneDimDoubleArray arr)
	{
		// Freeing only updates the counters; any other array type is rejected.
		if (arr instanceof SmallOneDimDoubleArray)
		{
			freeCount++;
			freeTotal += arr.size();
		}
		else
		{
			throw new IllegalArgumentException("I didn't give you this array");
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("OneDimDoubleArrayMemFactory: ");
		b.append(allocCount);
		b.append(" allocated in ");
		b.append(allocTotal);
		b.append(" doubles, ");
		b.append(freeCount);
		b.append(" freed in ");
		b.append(freeTotal);
		b.append(" doubles");
		return b.toString();
	}
}

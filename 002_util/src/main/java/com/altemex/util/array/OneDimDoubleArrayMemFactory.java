/*
 * Hands out SmallOneDimDoubleArray instances and keeps running tallies. Each allocate adds one to
 * the allocation count and the requested length to the allocated total. Each free of an array of
 * that class adds its current size to the freed totals, and toString reports all four numbers.
 * copyOf allocates an array of the source's size and copies it one index at a time through getAt
 * and setAt.
 */
package com.altemex.util.array;

public class OneDimDoubleArrayMemFactory implements OneDimDoubleArrayFactory {

	long allocCount = 0;
	long allocTotal = 0;
	long freeCount = 0;
	long freeTotal = 0;

	private final boolean compact;

	public OneDimDoubleArrayMemFactory() {
		this(false);
	}

	public OneDimDoubleArrayMemFactory(boolean compact) {
		this.compact = compact;
	}

	@Override
	public OneDimDoubleArray copyOf(OneDimDoubleArray src) {
		OneDimDoubleArray dst = allocate(src.size());
		for (long i = 0; i < src.size(); ++i)
			dst.setAt(i, src.getAt(i));
		return dst;
	}

	@Override
	public OneDimDoubleArray allocate(long n) {
		++allocCount;
		allocTotal += n;
		// The long length is cast to int, and the factory's compact flag picks int-coded or double
		// storage for every array it makes.
		return new SmallOneDimDoubleArray((int) n, compact);
	}

	@Override
	public void free(OneDimDoubleArray arr) {
		// free only counts; it keeps no reference and throws for arrays of any other class.
		if (arr instanceof SmallOneDimDoubleArray) {
			++freeCount;
			freeTotal += arr.size();
		} else
			throw new IllegalArgumentException("I didn't give you this array");
	}

	@Override
	public String toString() {
		return new StringBuilder("OneDimDoubleArrayMemFactory: ").append(allocCount).append(" allocated in ").append(allocTotal).append(" doubles, ").append(freeCount).append(" freed in ").append(freeTotal)
				.append(" doubles").toString();
	}

}

/*
 * Static helpers that build a new array with one element removed or with values appended or
 * prepended, plus an equals-based search. No method writes into its input, though removeFirst
 * returns the same array when nothing matches. Where a null check is present, a null array or a
 * null element throws NullPointerException.
 */
package com.altemex.util;

public abstract class Arrays 
{
	/**
	 * Compares with obj.equals(element), so null slots in arr simply never match; returns the
	 * first matching index or -1.
	 */
	public final static int indexOf(Object[] arr, Object obj)
	{
		if (arr == null) throw new NullPointerException();
		if (obj == null) throw new NullPointerException();
		for (int i = 0; i < arr.length; i++)
		{
			if (obj.equals(arr[i])) return i;
		}
		return -1;
	}
	
	/**
	 * copyOf keeps the runtime component type and has length - 1 slots; the loop then refills them
	 * without index i, e.g. [a,b,c] with i=1 gives [a,c].
	 */
	public final static <T> T[] removeAt(final T[] arr, final int i)
	{
		if (arr == null) throw new NullPointerException();
		if (i < 0 || i >= arr.length) throw new IllegalArgumentException("Invalid index " + i);
		T[] newArray = java.util.Arrays.copyOf(arr, arr.length - 1);
		int k = 0;
		for (int j = 0; j < arr.length; j++)
		{
			if (j != i) newArray[k++] = arr[j];
		}
		return newArray;
	}
	
	public final static <T> T[] removeFirst(T[] arr, final T t)
	{
		if (arr == null) throw new NullPointerException();
		if (t == null) throw new NullPointerException();
		int idx = indexOf(arr, t);
		if (idx >= 0)
		{
			return removeAt(arr, idx);
		}
		return arr;
	}
	
	public final static <T> T[] add(final T[] arr, final T t)
	{
		if (arr == null) throw new NullPointerException();
		if (t == null) throw new NullPointerException();
		T[] newArray = java.util.Arrays.copyOf(arr, arr.length + 1);
		newArray[newArray.length -1] = t;
		return newArray;
	}
	
	public final static long[] add(final long[] arr, final long t)
	{
		if (arr == null) throw new NullPointerException();
		long[] newArray = java.util.Arrays.copyOf(arr, arr.length + 1);
		newArray[newArray.length -1] = t;
		return newArray;
	}

	public final static int[] add(final int[] arr, final int t)
	{
		if (arr == null) throw new NullPointerException();
		int[] newArray = java.util.Arrays.copyOf(arr, arr.length + 1);
		newArray[newArray.length -1] = t;
		return newArray;
	}

	/**
	 * Appends every element of t after arr, e.g. [1,2] and [3,4] give [1,2,3,4]; t itself is not
	 * checked for null.
	 */
	public final static long[] add(final long[] arr, final long[] t)
	{
		if (arr == null) throw new NullPointerException();
		long[] newArray = java.util.Arrays.copyOf(arr, arr.length + t.length);
		System.arraycopy(t, 0, newArray, arr.length, t.length);
		return newArray;
	}
	
	public final static int[] add(final int[] arr, final int[] t)
	{
		if (arr == null) throw new NullPointerException();
		int[] newArray = java.util.Arrays.copyOf(arr, arr.length + t.length);
		System.arraycopy(t, 0, newArray, arr.length, t.length);
		return newArray;
	}
	
	/**
	 * Prepends a single value despite the parameter name arr: add(0, [5,6]) gives [0,5,6].
	 */
	public final static long[] add(final long arr, final long[] t)
	{
		long[] newArray = new long[t.length+1];
		newArray[0] = arr;
		System.arraycopy(t, 0, newArray, 1, t.length);
		return newArray;
	}
	
	public final static int[] add(final int arr, final int[] t)
	{
		int[] newArray = new int[t.length+1];
		newArray[0] = arr;
		System.arraycopy(t, 0, newArray, 1, t.length);
		return newArray;
	}
	
}

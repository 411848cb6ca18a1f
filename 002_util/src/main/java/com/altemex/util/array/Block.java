/*
 * A double array that also reports its offset within another array.
 */
package com.altemex.util.array;

public interface Block extends OneDimDoubleArray {
	long getOffset();
}

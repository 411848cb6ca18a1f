package com.telletro.prop.array;

/**
 * A view onto a contiguous range of a OneDimDoubleArray.
 */
public interface Block extends OneDimDoubleArray {

	/**
	 * Get the data's offset into the full array.
	 * 
	 * @return the data's offset into the full array
	 */
	public long getOffset();

}

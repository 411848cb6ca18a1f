/*
 * Allocates, copies and frees OneDimDoubleArray instances.
 */
package com.altemex.util.array;

public interface OneDimDoubleArrayFactory {
	
	OneDimDoubleArray allocate(long length);
	OneDimDoubleArray copyOf(OneDimDoubleArray source);
	void free(OneDimDoubleArray a);

}

package com.telletro.prop.array;

/**
 * Allocator for {@link OneDimDoubleArray} instances.
 * 
 *
 */
public interface OneDimDoubleArrayFactory {    
    /**
     * Allocate an array from this object
     * 
     * @param length
     */
    public OneDimDoubleArray allocate(long length);
    
    /**
     * @param toCopy
     * @return a new OneDimDoubleArray from the existing
     */
    public OneDimDoubleArray copyOf(OneDimDoubleArray toCopy);
    
    /**
     * Free the given array.
     * 
     * @param array
     */
    public void free(OneDimDoubleArray array);
}

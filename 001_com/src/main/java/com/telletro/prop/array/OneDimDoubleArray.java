package com.telletro.prop.array;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An interface for a 1-dimensional double array for large and small arrays
 * 
 */
public interface OneDimDoubleArray {

    /**
     * Iterator interface to iterate over elements in an array.
     * 
     */
    public interface Iterator {
	/**
	 * @return value at the current iterator position
	 */
	double get();

	/**
	 * @param v
	 *            the value to set at the current iterator position
	 */
	void set(double v);
	
	/**
	 * Replace the value at the current iterator position.
	 * 
	 * @param v to set
	 */
	double replace(double v);	
    }

    /**
     * Get the value at a position
     * 
     * @param i
     * @return value at position i
     */
    public double getAt(long i);

    /**
     * @param i
     * @param v
     */
    public void setAt(long i, double v);

    /**
     * @return iterator that iterates over the data
     */
    public Iterator readIterator();

    /**
     * @return iterator that supports append style iteration (and read/write)
     */
    public Iterator appendIterator();

    /**
     * @param i
     * @return iterator starting at position i
     */
    public Iterator iterator(long i);

    /**
     * Write out the elements
     * 
     * @param out
     * @throws IOException
     */
    public void write(DataOutput out) throws IOException;

    /**
     * Read in the elements
     * 
     * @param in
     * @throws IOException
     */
    public void read(DataInput in) throws IOException;

    /**
     * Current (maximum) size of the array
     */
    public long size();
    
    /**
     * @return "deep" copy of this array
     */
    public OneDimDoubleArray copyOf();
}

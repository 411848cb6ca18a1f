/*
 * Hands out fixed-capacity slices of one shared source array, each new slice beginning where the
 * previous one ended. free does nothing, so released ranges are not handed out again. Each slice
 * adds its offset to an index before passing getAt, setAt or iterator on to the source. It tracks
 * as its size one past the highest index touched. copyOf builds a new slice through allocate and
 * fills it element by element through these same calls.
 */
package com.telletro.prop.array;

import com.telletro.prop.Random;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class OneDimDoubleArrayFactoryImpl implements OneDimDoubleArrayFactory {
  /**
   * Shared by every slice this factory creates; each slice reads and writes it directly at shifted
   * indices.
   */
  private final OneDimDoubleArray source;
  /**
   * Total elements handed out so far, which is also the start offset of the next slice.
   */
  private long totalAllocated;

  private static class OneDimDoubleArrayImpl implements OneDimDoubleArray {
    private final OneDimDoubleArray source;
    private final long offset;
    private final long allocated;
    /**
     * One past the highest index read or written so far, not the capacity; starts at 0.
     */
    private long size;

    OneDimDoubleArrayImpl(OneDimDoubleArray source, long offset, long length) {
      this.source = source;
      this.offset = offset;
      size = 0;
      allocated = length;
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#copyOf()
     */
    public OneDimDoubleArray copyOf() {
      throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#appendIterator()
     */
    public Iterator appendIterator() {
      throw new UnsupportedOperationException();
    }
    
    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#iterator(long)
     */
    public Iterator iterator(long position) {
      // Maps a slice position to a source position by adding the offset, e.g. position 2 of a
      // slice at offset 10 starts the source iterator at index 12.
      return source.iterator(position+offset);
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#getAt(long)
     */
    public double getAt(long i) {
      // Indices are tested only against the capacity given at allocation; a slice cannot grow.
      if(i>=allocated) {
        throw new ArrayIndexOutOfBoundsException("Trying to get index "+i+" where allocated length is "+allocated);
      }
      // Reading also raises size, so getAt(3) on a fresh slice makes size() report 4.
      if(i>=size) {
        size = i+1;
      }
      return source.getAt(i+offset);
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#read(java.io.DataInput)
     */
    public void read(DataInput stream) throws IOException {
      throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#readIterator()
     */
    public Iterator readIterator() {
      throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#setAt(long, double)
     */
    public void setAt(long i, double v) {
      if(i>=allocated) {
        throw new ArrayIndexOutOfBoundsException("Trying to get index "+i+" where allocated length is "+allocated);
      }
      source.setAt(i+offset, v);
      size = (i>=size)?i+1:size;
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#size()
     */
    public long size() {
      return size;
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#write(java.io.DataOutput)
     */
    public void write(DataOutput stream) throws IOException {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Wrap a source array; allocated arrays are consecutive slices of it
   * @param source
   */
  public OneDimDoubleArrayFactoryImpl(OneDimDoubleArray source) {
    this.source = source;
    totalAllocated = 0;
  }

  /* (non-Javadoc)
   * @see com.telletro.prop.array.OneDimDoubleArrayFactory#allocate(long)
   */
  public OneDimDoubleArray allocate(long n) {
    // Example: allocate(5) twice gives slices at offsets 0 and 5, leaving totalAllocated at 10.
    OneDimDoubleArrayImpl arr = new OneDimDoubleArrayImpl(source, totalAllocated, n);
    totalAllocated += n;
    return arr;
  }

  /* (non-Javadoc)
   * @see com.telletro.prop.array.OneDimDoubleArrayFactory#copyOf(com.telletro.prop.array.OneDimDoubleArray)
   */
  public OneDimDoubleArray copyOf(OneDimDoubleArray src) {
    // The copy's capacity equals src.size(), so any part of src beyond its highest touched index
    // is left out.
    OneDimDoubleArray dst = allocate(src.size());
    for (long i = 0; i < src.size(); i++) {
      dst.setAt(i, src.getAt(i));
    }
    return dst;
  }

  /* (non-Javadoc)
   * @see com.telletro.prop.array.OneDimDoubleArrayFactory#free(com.telletro.prop.array.OneDimDoubleArray)
   */
  public void free(OneDimDoubleArray arr) { }

  /**
   * Demo: five slices of five over a SmallOneDimDoubleArray land at offsets 0, 5, 10, 15 and 20;
   * random values are printed as written and again as read back.
   */
  public static void main(String[] args) throws IOException {
    OneDimDoubleArrayFactory bf = new OneDimDoubleArrayFactoryImpl(new SmallOneDimDoubleArray());
    long I=5;
    long J=5;
    OneDimDoubleArray[] blocks = new OneDimDoubleArray[(int)I];
    for(long i=0;i<I;i++) {
      blocks[(int)i] = bf.allocate(J);
      for(long j=0;j<J;j++) {
        double d = Random.nextDouble();
        System.out.println(i+","+j+"\t"+d);
        blocks[(int)i].setAt(j, d);
      }
    }
    for(long i=0;i<I;i++) {
      for(long j=0;j<J;j++) {
        double d = blocks[(int)i].getAt(j);
        System.out.println(i+","+j+"\t"+d);
      }
    }
  }

  public String toString() {
    return "Wrapped:"+source.toString();
  }
}

/*
 * Stores many growable double arrays back to back in one file, either through a memory-mapped
 * buffer or by seeking a RandomAccessFile. Each element takes 8 bytes, or 4 bytes in compact mode,
 * where values pass through Bits.toIntPrice and Bits.fromIntPrice. The factory keeps every array
 * it creates in allocatedSizes in file order, each starting where the one before it ends. When an
 * array reads or writes past its capacity, it asks the factory to reallocate it: the file grows if
 * needed, every later array moves up by the added length through promote, and the new tail is
 * zero-filled. Freed arrays keep their place in the file and go on a linked free list that
 * allocate searches first. All data access goes through the factory's get, put and set, which take
 * element offsets into the whole file.
 */
package com.telletro.prop.array;

import com.telletro.prop.Random;
import com.telletro.prop.io.Bits;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class OneDimDoubleArrayFileFactory implements OneDimDoubleArrayFactory {
  private final File file;
  private final RandomAccessFile randomAccessFile;
  /**
   * Null unless mapped; kept so the file can be mapped again after it grows.
   */
  private FileChannel fileChannel;
  /**
   * Mapped view of the whole file; compact decides whether intBuffer or doubleBuffer is set, and
   * both index elements rather than bytes.
   */
  private ByteBuffer byteBuffer;
  private DoubleBuffer doubleBuffer;
  private IntBuffer intBuffer;
  /**
   * Every array ever created, freed ones included, in ascending offset order; reallocate relies on
   * this order to find the arrays that sit above a growing one.
   */
  private final List<OneDimDoubleArrayImpl> allocatedSizes;
  /**
   * Head of the free list, chained through each array's next field.
   */
  private OneDimDoubleArrayImpl free = null;
  private final boolean compact;
  private final boolean mapped;
  /**
   * Bytes per element in the file: 4 when compact, 8 otherwise; file positions are element offsets
   * times this.
   */
  private final long bytesPer;
  /**
   * Zero buffer held softly so the garbage collector may drop it between reallocations.
   */
  private SoftReference<byte[]> nullBytes;
  private final static long DEFAULT_SIZE = 1024;
  private final static int NULL_BYTES_SIZE = 1024;

  /**
   * Returns the shared zero buffer, making a new 1024-byte one when none exists or the soft
   * reference was cleared; new Java byte arrays start as zeros, so no fill is needed.
   */
  private byte[] getNullBytes() {
    byte[] nullBytes = this.nullBytes==null?null:this.nullBytes.get();
    if(nullBytes==null) {
      nullBytes = new byte[NULL_BYTES_SIZE];
      this.nullBytes = new SoftReference<byte[]>(nullBytes);
    }
    return nullBytes;
  }

  /**
   * One array's window into the file: offset is the file element index of its first element and
   * allocated its capacity, and the factory changes both as arrays grow or move.
   */
  private static class OneDimDoubleArrayImpl implements OneDimDoubleArray, Cloneable {
    private final OneDimDoubleArrayFileFactory factory;
    private long offset;
    private long size;
    private long allocated;
    /**
     * Link to the next array on the factory's free list; null for the tail of the list and after
     * the array is reused.
     */
    private OneDimDoubleArrayImpl next;

    public OneDimDoubleArrayImpl(OneDimDoubleArrayFileFactory factory, long offset, long length) {
      this.offset = offset;
      size = 0;
      allocated = length;
      this.factory = factory;
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#copyOf()
     */
    public OneDimDoubleArray copyOf() {
      // The copy gets this array's full capacity, but only the first size elements are copied; the
      // rest are zero from reallocation or reset.
      OneDimDoubleArrayImpl odda = (OneDimDoubleArrayImpl) factory.allocate(allocated);
      for (long i = 0; i < size; i++) {
        odda.setAt(i, getAt(i));
      }
      return odda;
    }
    
    /**
     * Moves this array's data to newOffset through the factory, then records the new offset; buf
     * is a scratch buffer returned so reallocate can pass it to the next move.
     */
    public double[] promote(long newOffset, double[] buf) throws IOException {
      buf = factory.promote(offset, newOffset, allocated, buf);
      offset = newOffset;
      return buf;
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#iterator(long)
     */
    public Iterator iterator(long position) {
      throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#appendIterator()
     */
    public Iterator appendIterator() {
      throw new UnsupportedOperationException();
    }
    
    /* (non-Javadoc)
     * @see com.telletro.prop.array.OneDimDoubleArray#getAt(long)
     */
    public double getAt(long i) {
      // A read past the capacity grows the array instead of failing: reading index 9 with capacity
      // 4 asks for (9+1)*2 = 20 elements, and the value returned is the zero written into the new
      // space.
      if(i>=allocated) {
        try {
          factory.reallocate(this, (i+1)*2);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
      if(i>=allocated) {
        throw new IllegalStateException("Trying to get position "+i+" where allocated length is "+allocated);
      }
      // Reading counts as use, so size becomes one past the highest index read or written.
      if(i>=size) {
        size = i+1;
      }
      try {
        return factory.get(i+offset);
      }
      catch(IOException e) {
        throw new RuntimeException(e);
      }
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
      // Same growth rule as getAt, e.g. writing index 0 of a new empty array grows it to 2, and
      // writing index 2 then grows it to 6.
      if(i>=allocated) {
        try {
          factory.reallocate(this, (i+1)*2);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
      if(i>=allocated) {
        throw new IllegalStateException("Trying to set position "+i+" where allocated length is "+allocated);
      }
      try {
        factory.put(i+offset, v);
      }
      catch(IOException e) {
        throw new RuntimeException(e);
      }
      // size is raised only after put returns without an exception.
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

    public long getOffset() {
      return offset;
    }
    
    public long getLength() {
      return allocated;
    }

    protected void setOffset(long off) {
      offset = off;
    }

    protected void setLength(long len) {
      allocated = len;
    }

    protected void setNext(OneDimDoubleArrayImpl next) {
      this.next = next;
    }
    
    protected OneDimDoubleArrayImpl getNext() {
      return next;
    }
    
    /**
     * Zero the whole allocated range and mark the array empty
     */
    protected void reset() {
      try {
        // Clears through the factory's bulk set, so an array handed out again does not show its
        // previous values.
        factory.set(offset, allocated, 0);
      }
      catch(IOException e) {
        throw new RuntimeException(e);
      }
      size = 0;
    }
  }

  /**
   * Unlike the array's own copyOf, sizes the copy to src.size(); src may be any OneDimDoubleArray,
   * since only getAt is called on it.
   */
  public OneDimDoubleArray copyOf(OneDimDoubleArray src) {
    OneDimDoubleArray dst = allocate(src.size());
    for (long i = 0; i < src.size(); i++) {
      dst.setAt(i, src.getAt(i));
    }
    return dst;
  }

  /**
   * Defaults: room for 1024 elements, memory-mapped, 8 bytes per element.
   */
  public OneDimDoubleArrayFileFactory(File file) throws IOException {
    this(file, DEFAULT_SIZE, true, false);
  }

  /**
   * @param file
   * @param initialSize
   */
  public OneDimDoubleArrayFileFactory(File file, long initialSize, boolean mapped, boolean compact) throws IOException {
    this.file = file;
    this.compact = compact;
    this.mapped = mapped;
    bytesPer = compact?4:8;
    randomAccessFile = new RandomAccessFile(file, "rw");
    // The file is cut or extended to exactly initialSize elements, and since the ledger starts
    // empty, the first array begins at element 0 whatever the file held before.
    randomAccessFile.setLength((initialSize * bytesPer));
    if(mapped) {
      fileChannel = randomAccessFile.getChannel();
      // The mapping covers the file only as sized now, so reallocate maps it again whenever the
      // file grows.
      byteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, initialSize * bytesPer);
      if(compact) {
        intBuffer = byteBuffer.asIntBuffer();
      }
      else {
        doubleBuffer = byteBuffer.asDoubleBuffer();
      }
    }
    else {
      fileChannel = null;
      byteBuffer = null;
      doubleBuffer = null;
      intBuffer = null;
    }
    allocatedSizes = new ArrayList<OneDimDoubleArrayImpl>();
  }

  /**
   * Get the index of an indicated array in the ledger
   * @param arr  the object to seek
   * @return either its position or -1 if not found
   */
  private int indexOf(OneDimDoubleArrayImpl arr) {
    // Linear scan; the array class does not override equals, so this matches by identity.
    for (int i = 0; i < allocatedSizes.size(); i++) {
      if (arr.equals(allocatedSizes.get(i))) {
        return i;
      }
    }
    return -1;
  }
  /**
   * Get the amount of space currently allocated in this file
   * @return
   */
  protected long allocated() {
    // Sums every array's capacity, freed ones included, since freed arrays still own their range.
    long allocated = 0;
    for(int i=0;i<allocatedSizes.size();i++) {
      allocated += allocatedSizes.get(i).getLength();
    }
    return allocated;
  }
  /**
   * Make this array bigger, promoting all arrays above it
   * @param arr
   * @param newArrSize
   */
  protected void reallocate(OneDimDoubleArrayImpl arr, long newArrSize) throws IOException {
    int idx = indexOf(arr);
    if (idx < 0) {
      throw new IllegalArgumentException("Cannot find " + arr);
    }
    long oldArrSize = arr.getLength();
    // Measured in elements; this is both the growth of arr and the distance every later array
    // moves, and it is 0 when allocate asks for n = 0.
    long deltaArrSize = newArrSize - oldArrSize;
    try {
      long currentlyAllocated = allocated();
      // Spare elements at the end of the file are available minus allocated; e.g. 1024 available
      // and 1000 allocated leave 24, so growing by 30 forces the file to grow.
      long currentlyAvailable = randomAccessFile.length() / bytesPer;
      System.err.println(currentlyAllocated+"\t"+currentlyAvailable+"\t"+(currentlyAvailable-currentlyAllocated));
      if ((currentlyAvailable - currentlyAllocated) < deltaArrSize) {
        if(doubleBuffer != null && randomAccessFile.length() >= Integer.MAX_VALUE) {
          throw new IOException("Cannot grow file any further");
        }
        // New length in bytes is at least double the current length plus 2, and at least the
        // current length plus twice the bytes needed; e.g. 8192 bytes growing by 10000 doubles
        // gives max(16386, 168192) = 168192.
        long newSize = (randomAccessFile.length()+1) * 2;
        newSize = Math.max(newSize, randomAccessFile.length() + (bytesPer * deltaArrSize) * 2);
        // Mapped files are capped at Integer.MAX_VALUE bytes because FileChannel.map cannot map a
        // larger region.
        newSize = Math.min(mapped?Integer.MAX_VALUE:Long.MAX_VALUE, newSize);
        randomAccessFile.setLength(newSize);
        if(mapped) {
          // Buffers from the old, shorter mapping do not reach the new space, so the file is
          // mapped again and the element view rebuilt.
          byteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, randomAccessFile.length());
          if(compact) {
            intBuffer = byteBuffer.asIntBuffer();
          }
          else {
            doubleBuffer = byteBuffer.asDoubleBuffer();
          }
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // The later arrays move from the last down to the one just after idx: each moves up by delta,
    // so moving the highest first keeps each move from overwriting data that has not yet moved.
    arr.setLength(newArrSize);
    double[] buf = null;
    for (int i = allocatedSizes.size()-1; i >= idx+1; i--) {
      buf = allocatedSizes.get(i).promote(allocatedSizes.get(i).getOffset()+deltaArrSize, buf);
    }
    // The new tail of arr, from its old end to its new end, is zeroed in 1024-byte chunks with the
    // last chunk cut short; e.g. growing by 300 doubles clears 2400 bytes as two full chunks and
    // one of 352.
    if(mapped) {
      long bytesToClear = (newArrSize-oldArrSize)*bytesPer;
      byte[] nullBytes = getNullBytes();
      // byteBuffer positions are in bytes, hence the multiply by bytesPer.
      byteBuffer.position((int)(arr.getOffset()*bytesPer+oldArrSize*bytesPer));
      for(int i=0;i<bytesToClear;i+=nullBytes.length) {
        byteBuffer.put(nullBytes, 0, (int)Math.min(nullBytes.length, bytesToClear-i));
      }
    }
    else {
      randomAccessFile.seek(arr.getOffset()*bytesPer+oldArrSize*bytesPer);
      long bytesToClear = (newArrSize-oldArrSize)*bytesPer;
      byte[] nullBytes = getNullBytes();
      for(int i=0;i<bytesToClear;i+=nullBytes.length) {
        randomAccessFile.write(nullBytes, 0, Math.min(nullBytes.length, (int)(bytesToClear-i)));
      }
    }
  }

  /**
   * Free up an array by putting it on the free list, where a later allocation may reuse it.
   * @param arr
   */
  public void free(OneDimDoubleArray arr) {
    // The array keeps its data and its place in allocatedSizes; it is cleared only when allocate
    // hands it out again.
    if(arr instanceof OneDimDoubleArrayImpl) {
      OneDimDoubleArrayImpl arri = (OneDimDoubleArrayImpl) arr;
      // Pushes onto the front of the list, so the most recently freed array is tried first.
      arri.setNext(free);
      free = arri;
    }
    else {
      throw new IllegalArgumentException("I didn't give you that");
    }
  }

  /**
   * Allocate a new array.  A large enough freed array is reused if there is one; otherwise
   * the new array extends the end of the file.
   * @param n
   * @return
   */
  public OneDimDoubleArray allocate(long n) {
    // First fit: the first freed array whose capacity is at least n is unlinked and reset, and it
    // keeps its full capacity, which may exceed n.
    OneDimDoubleArrayImpl previous = null;
    OneDimDoubleArrayImpl candidate = free;
    while(candidate!=null) {
      if(candidate.getLength()>=n) {
        if(null == previous) {
          free = candidate.getNext();
        }
        else {
          previous.setNext(candidate.getNext());
        }
        candidate.setNext(null);
        candidate.reset();
        return candidate;
      }
      previous = candidate;
      candidate = candidate.getNext();
    }
    // With no arrays yet, the first one starts at element 0.
    if(allocatedSizes.isEmpty()) {
      OneDimDoubleArrayImpl o = new OneDimDoubleArrayImpl(this, 0, 0);
      allocatedSizes.add(o);
      try {
        // Growing from capacity 0 to n enlarges the file if needed and zeroes the n elements.
        reallocate(o, n);
        return o;
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    // The new array starts right after the last one in allocatedSizes, so when it grows reallocate
    // has no later arrays to move.
    OneDimDoubleArrayImpl last = allocatedSizes.get(allocatedSizes.size()-1);
    OneDimDoubleArrayImpl o = new OneDimDoubleArrayImpl(this, last.getOffset() + last.getLength(), 0);
    allocatedSizes.add(o);
    try {
      reallocate(o, n);
      return o;
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Since you have varying sizes, you need to promote arrays when you add length to earlier ones
   * @param offset
   * @param newOffset
   * @param size
   * @param buf
   * @return
   * @throws IOException
   */
  protected double[] promote(long offset, long newOffset, long size, double[] buf) throws IOException {
    // buf is a Java array indexed by int, so larger blocks cannot be staged in it.
    if(size>Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Not currently supporting promotion of size > "+Integer.MAX_VALUE);
    }
    if(size>0) {
      System.err.print("Promotion of "+size+" from "+offset+" to "+newOffset+"...");
      long start = System.currentTimeMillis();
      // buf is reused when big enough, so across reallocate's loop it grows only to the largest
      // array moved.
      if(buf==null||buf.length<size) {
        buf = new double[(int)size];
      }
      // All size elements are read into buf before any is written, so the old and new ranges may
      // overlap, as they do when the move distance is smaller than size.
      if(!mapped) {
        randomAccessFile.seek(offset*bytesPer);
        if(compact) {
          for(int i=0;i<size;i++) {
            // In compact mode each stored int passes through Bits.fromIntPrice and back through
            // Bits.toIntPrice during the move.
            buf[i] = Bits.fromIntPrice(randomAccessFile.readInt());
          }
          randomAccessFile.seek(newOffset*bytesPer);
          for(int i=0;i<size;i++) {
            randomAccessFile.writeInt(Bits.toIntPrice(buf[i]));
          }
        }
        else {
          for(int i=0;i<size;i++) {
            buf[i] = randomAccessFile.readDouble();
          }
          randomAccessFile.seek(newOffset*bytesPer);
          for(int i=0;i<size;i++) {
            randomAccessFile.writeDouble(buf[i]);
          }
        }
      }
      else {
        if(compact) {
          // Buffer positions here are element indices, not bytes.
          intBuffer.position((int) offset);
          for(int i=0;i<size;i++) {
            buf[i] = Bits.fromIntPrice(intBuffer.get());
          }
          intBuffer.position((int)newOffset);
          for(int i=0;i<size;i++) {
            intBuffer.put(Bits.toIntPrice(buf[i]));
          }
        }
        else {
          doubleBuffer.position((int) offset);
          doubleBuffer.get(buf, 0, (int) size);
          doubleBuffer.position((int) newOffset);
          doubleBuffer.put(buf, 0, (int) size);
        }
      }
      long end = System.currentTimeMillis();
      // Timing goes to standard error; the average is milliseconds per element moved.
      System.err.println("took "+(end-start)+"ms avg "+(1.*(end-start)/size));
    }
    return buf;
  }

  /**
   * Get a double from the position 
   * @param offset
   * @return
   * @throws IOException
   */
  protected double get(long offset) throws IOException {
    // offset is an element index across the whole file; mapped reads use it directly as a buffer
    // index, while file reads multiply it by bytesPer to get the byte position.
    if(mapped) {
      if(compact) {
        return Bits.fromIntPrice(intBuffer.get((int) offset));
      }
      else {
        return doubleBuffer.get((int) offset);
      }
    }
    else {
      randomAccessFile.seek(offset*bytesPer);
      if(compact) {
        return Bits.fromIntPrice(randomAccessFile.readInt());
      }
      else {
        return randomAccessFile.readDouble();
      }
    }
  }

  /**
   * Put a double at the position
   * @param offset
   * @param v
   * @throws IOException
   */
  protected void put(long offset, double v) throws IOException {
    if(mapped) {
      if(compact) {
        // Absolute put, which leaves the buffer position unchanged.
        intBuffer.put((int) offset, Bits.toIntPrice(v));
      }
      else {
        doubleBuffer.put((int) offset, v);
      }
    }
    else {
      randomAccessFile.seek(offset*bytesPer);
      if(compact) {
        randomAccessFile.writeInt(Bits.toIntPrice(v));
      }
      else {
        randomAccessFile.writeDouble(v);
      }
    }
  }

  /**
   * Put a value in a chunk of the file
   * @param offset
   * @param count
   * @param v
   * @throws IOException
   */
  protected void set(long offset, long count, double v) throws IOException {
    // Fills count elements from offset with v; each relative put advances the buffer position by
    // one element.
    if(mapped) {
      if(compact) {
        intBuffer.position((int) offset);
        // v is converted once, and the same int is written count times.
        int iV = Bits.toIntPrice(v);
        for(long i=0;i<count;i++) {
          intBuffer.put(iV);
        }
      }
      else {
        doubleBuffer.position((int) offset);
        for(long i=0;i<count;i++) {
          doubleBuffer.put(v);
        }
      }
    }
    else {
      randomAccessFile.seek(offset*bytesPer);
      if(compact) {
        int iV = Bits.toIntPrice(v);
        for(long i=0;i<count;i++) {
          randomAccessFile.writeInt(iV);
        }
      }
      else {
        for(long i=0;i<count;i++) {
          randomAccessFile.writeDouble(v);
        }
      }
    }
  }

  /**
   * Tell me you're done and we'll clean up
   * @throws IOException
   */
  public void close() throws IOException {
    // the channel only exists for mapped factories
    if(fileChannel != null) {
      fileChannel.close();
    }
    randomAccessFile.close();
  }

  public static void main(String[] args) throws IOException {
    // Demo on a temporary compact, unmapped file of 1048576 elements. arr grows to 2, 6 and then
    // 14 elements while indices 0 to 9 are set, is freed, and comes back from allocate(0) zeroed
    // with capacity 14. arr2 starts at element 14 and grows to 6, and arr3, its copy, starts at
    // element 20.
    OneDimDoubleArrayFactory factory = new OneDimDoubleArrayFileFactory(File.createTempFile("arr","tmp"), 1048576, false, true);
    OneDimDoubleArray arr = factory.allocate(0);
    for(int i=0;i<10;i++) {
      double d = Random.nextDouble();
      arr.setAt(i, d);
    }
    factory.free(arr);
    arr = factory.allocate(0);
    OneDimDoubleArray arr2 = factory.allocate(0);
    for(int i=0;i<5;i++) {
      double d = Random.nextDouble();
      System.err.println("2:"+d);
      arr2.setAt(i, d);
    }
    OneDimDoubleArray arr3 = arr2.copyOf();
    for(int i=0;i<5;i++) {
      double d = Random.nextDouble();
      System.err.println("1:"+d);
      arr.setAt(i, d);
    }
    System.err.println("-----------");
    for(int i=0;i<arr3.size();i++) {
      System.err.println("3:"+arr3.getAt(i));
    }
    for(int i=0;i<arr2.size();i++) {
      System.err.println("2:"+arr2.getAt(i));
    }
    for(int i=0;i<arr.size();i++) {
      System.err.println("1:"+arr.getAt(i));
    }
  }

}

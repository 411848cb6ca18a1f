/*
 * Manages variable-length blocks inside one source array with a first-fit search over a list of
 * live blocks kept in offset order. malloc places a new block in the first gap between
 * neighbouring blocks that is large enough, or after the last block, and then writes zeros into
 * it. free drops a block from the list so its range can be reused. The class also keeps counts and
 * totals of allocations and frees for toString.
 */
package com.telletro.prop.array;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OneDimDoubleArrayHeap implements OneDimDoubleArrayFactory {
  private final OneDimDoubleArray source;
  /**
   * Live blocks sorted by offset; the gap search in malloc relies on this order, and its inserts
   * keep it.
   */
  private final List<Block> blocks = new ArrayList<Block>();
  private long allocedCount;
  private long freedCount;
  private long allocedTotal;
  private long freedTotal;
  
  public OneDimDoubleArrayHeap(OneDimDoubleArray source) throws IOException {
    this.source = source;
  }

  /**
   * Set a specific index
   * @param i Index
   * @param d Value
   */
  public void set(long i, double d) {
    source.setAt(i, d);
  }

  /**
   * Get the value at a specific index
   * @param i index
   * @return value
   */
  public double get(long i) {
    return source.getAt(i);
  }

  /**
   * Free up an allocated block
   * @param arr
   */
  public void free(OneDimDoubleArray arr) {
    if(arr instanceof Block) {
      Block b = (Block)arr;
      freedCount ++;
      freedTotal += b.size();
      // Removing the block from the list is what frees its range for later malloc calls; the
      // source's values stay as they are until malloc zeroes them.
      blocks.remove(b);
    }
    else {
      throw new IllegalArgumentException("Not from me");
    }
  }

  /**
   * Allocate a block of the indicated length
   * @param n
   * @return
   */
  public OneDimDoubleArray malloc(long n) {
    long lastOffset = 0;
    long lastLength = 0;
    for(int i=0;i<blocks.size();i++) {
      Block block = blocks.get(i);
      // Gap between the end of the previous block and this one; e.g. blocks at [0,10) and [30,40)
      // leave a gap of 20 before the second, so malloc(15) lands at 10 and is inserted between
      // them.
      long freeSpace = block.getOffset()-(lastOffset+lastLength);
      if(freeSpace>=n) {
        Block newBlock = new BlockImpl(source, lastOffset+lastLength, n);
        allocedCount++;
        allocedTotal += newBlock.size();
        blocks.add(i, newBlock);
        OneDimDoubleArray.Iterator itr = newBlock.iterator(0);
        for(long j=0;j<newBlock.size();j++) {
          // Calls set(0) on an iterator from the block's position 0, once for each of size()
          // elements.
          itr.set(0);
        }
        return newBlock;
      }
      // Each block's size() is taken as the extent it occupies.
      lastLength = block.size();
      lastOffset = block.getOffset();
    }
    // No gap fits, so the block goes after the last one, or at 0 when the list is empty.
    Block newBlock = new BlockImpl(source, lastOffset+lastLength, n);
    allocedCount++;
    allocedTotal += newBlock.size();
    blocks.add(newBlock);
    OneDimDoubleArray.Iterator itr = newBlock.iterator(0);
    for(long j=0;j<newBlock.size();j++) {
      itr.set(0);
    }
    return newBlock;
  }

  /* (non-Javadoc)
   * @see com.telletro.prop.array.OneDimDoubleArrayFactory#allocate(long)
   */
  public OneDimDoubleArray allocate(long n) {
    return malloc(n);
  }

  /* (non-Javadoc)
   * @see com.telletro.prop.array.OneDimDoubleArrayFactory#copyOf(com.telletro.prop.array.OneDimDoubleArray)
   */
  public OneDimDoubleArray copyOf(OneDimDoubleArray src) {
    // Copies through iterators from position 0, taking src.size() elements.
    OneDimDoubleArray dst = malloc(src.size());
    OneDimDoubleArray.Iterator srcItr = src.iterator(0);
    OneDimDoubleArray.Iterator dstItr = dst.iterator(0);
    for (long i = 0; i < src.size(); i++) {
      dstItr.set(srcItr.get());
    }
    return dst;
  }
  
  public String toString() {
    // Averages use floating-point division, so with no frees yet the freed average prints as NaN
    // instead of throwing.
    return "DoubleArrayHeap: "+allocedCount+" allocated in "+allocedTotal+" doubles (avg "+(1.*allocedTotal/allocedCount)+"), "+freedCount+" freed in "+freedTotal+" doubles (avg "+(1.*freedTotal/freedCount)+"), in use="+(allocedTotal-freedTotal)+":"+source.toString();
  }
}

/*
 * A first-fit heap that carves blocks out of one backing array. blocks is kept sorted by offset.
 * malloc looks at the gap in front of each block and places the new block in the first gap that is
 * big enough, or after the last block if none is. New blocks are zero-filled, and free removes the
 * block from the list so its range can be used again. The counters only feed toString.
 */
package com.altemex.util.array;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OneDimDoubleArrayHeap implements OneDimDoubleArrayFactory {

	private final List<Block> blocks = new ArrayList<Block>();
	private final OneDimDoubleArray source;
	private long allocedCount, freedCount;
	private long allocedTotal, freedTotal;
	
	public OneDimDoubleArrayHeap(OneDimDoubleArray source) throws IOException {
		this.source = source;
	}
	
	public void set(long i, double d) {
		source.setAt(i, d);
	}
	
	public double get(long i) {
		return source.getAt(i);
	}
	
	public void free(OneDimDoubleArray arr) {
		if(arr instanceof Block) {
			Block b = (Block)arr;
			freedCount++;
			freedTotal += b.size();
			blocks.remove(b);
		} else
			throw new IllegalArgumentException("Not from me");
	}

	public OneDimDoubleArray malloc(long n) {
		long lastOffset = 0, lastLength = 0;
		for(int i = 0; i < blocks.size(); i++) {
			Block block = blocks.get(i);
			// This is the gap between the previous block's end and this block's start. For
			// example, with blocks at 0 (size 10) and 30 (size 5), a request for 15 finds a gap of
			// 0, then a gap of 20, so the new block starts at 10.
			long freeSpace = block.getOffset() - (lastOffset + lastLength);
			if(freeSpace >= n) {
				Block newBlock = new BlockImpl(source, lastOffset + lastLength, n);
				allocedCount++;
				allocedTotal += newBlock.size();
				// Inserting at i keeps the list sorted by offset.
				blocks.add(i, newBlock);
				// Writes 0.0 once per element through an iterator that starts at the block's first
				// position.
				OneDimDoubleArray.Iterator itr = newBlock.iterator(0);
				for(long j = 0; j < newBlock.size(); j++) {
					itr.set(0.0);
				}
				return newBlock; 
			} else {
				lastLength = block.size();
				lastOffset = block.getOffset();
			}
		}
		// No gap was big enough, so the block goes right after the last one, or at 0 if the list
		// is empty.
		Block newBlock = new BlockImpl(source, lastOffset + lastLength, n);
		allocedCount++;
		allocedTotal += newBlock.size();
		blocks.add(newBlock);
		OneDimDoubleArray.Iterator itr = newBlock.iterator(0);
		for(long j = 0; j < newBlock.size(); j++) {
			itr.set(0.0);
		}
		return newBlock;
	}

	public OneDimDoubleArray allocate(long n) {
		return malloc(n);
	}

	/**
	 * Copies src.size() values from src to a new block through two iterators that both start at
	 * position 0.
	 */
	public OneDimDoubleArray copyOf(OneDimDoubleArray src) {
		OneDimDoubleArray dst = malloc(src.size());
		OneDimDoubleArray.Iterator srcItr = src.iterator(0);
		OneDimDoubleArray.Iterator dstItr = dst.iterator(0);
		for(long i = 0; i < src.size(); i++) {
			dstItr.set(srcItr.get());
		}
		return dst;
	}
	
	public String toString() {
		// The averages divide by the counts, so they print NaN while no block has been allocated
		// or freed.
		return "DoubleArrayHeap: "
			+allocedCount+" allocated in "+allocedTotal+" doubles (avg "+(1.0*allocedTotal/allocedCount)+"), "
			+freedCount+" freed in "+freedTotal+" doubles (avg "+(1.0*freedTotal/freedCount)+"), in use="+(allocedTotal-freedTotal)+":"
			+source.toString();
	}
	
}

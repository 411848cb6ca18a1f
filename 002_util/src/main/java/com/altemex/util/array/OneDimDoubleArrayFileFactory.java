/*
 * Stores many growable double arrays in one file, either through a memory-mapped buffer or through
 * seek, read and write on a RandomAccessFile. In compact mode each value is kept as a 4-byte int
 * through Bits.toIntPrice and Bits.fromIntPrice, and otherwise as an 8-byte double. The arrays sit
 * back to back in the order of allocatedSizes. When an access goes past an array's end, reallocate
 * enlarges the file if it needs to and shifts every later array upward to open a gap. Freed arrays
 * keep their place and go onto a singly linked free list, and allocate takes them back from that
 * list before it adds a new array.
 */
package com.altemex.util.array;

import com.altemex.util.Random;
import com.altemex.util.io.Bits;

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
	private final RandomAccessFile raf;
	private FileChannel fc;
	private ByteBuffer bb;
	private DoubleBuffer db;
	private IntBuffer ib;
	/**
	 * Every array ever created, in the order of its offset. Freed arrays stay in this list, so
	 * their space still counts in allocated().
	 */
	private final List<OneDimDoubleArrayImpl> allocatedSizes;
	/**
	 * Head of the free list, which is linked through each array's next field. free pushes onto the
	 * front of it.
	 */
	private OneDimDoubleArrayImpl free = null;
	private final boolean compact;
	private final boolean mapped;
	/**
	 * Bytes per element, 4 in compact mode and 8 otherwise. Offsets and lengths are counted in
	 * elements and are multiplied by this value to get file positions.
	 */
	private final long bytesPer;

	private SoftReference<byte[]> _nullBytes;
	
	/**
	 * Returns a zero-filled 1024-byte chunk used to clear new space. The soft reference lets the
	 * GC drop it, and in that case it is built again.
	 */
	private byte[] getNullBytes() {
		byte[] nullBytes = _nullBytes == null ? null : _nullBytes.get();
		if(nullBytes == null) {
			nullBytes = new byte[NULL_BYTES_SIZE];
			_nullBytes = new SoftReference<byte[]>(nullBytes);
		}
		return nullBytes;
	}
	
	private static class OneDimDoubleArrayImpl implements OneDimDoubleArray, Cloneable {
		
		private final OneDimDoubleArrayFileFactory factory;
		private long offset;
		private long size;
		private long allocated;
		/**
		 * The link to the next entry on the factory's free list. It is null while the array is in
		 * use.
		 */
		private OneDimDoubleArrayImpl next;
		
		public OneDimDoubleArrayImpl(OneDimDoubleArrayFileFactory factory, long offset, long length) {
			this.offset = offset;
			this.size = 0;
			this.allocated = length;
			this.factory = factory;
		}
		
		public OneDimDoubleArray copyOf() {
			OneDimDoubleArrayImpl odda = (OneDimDoubleArrayImpl)factory.allocate(this.allocated);
			for(long i = 0; i < this.size; i++) {
				odda.setAt(i, this.getAt(i));
			}
			return odda;
		}

		/**
		 * Moves this array's live values to newOffset, zeroes the unused slots after them at the
		 * new place, and records the new offset. The buffer is passed back so the caller can reuse
		 * it for the next move.
		 */
		public double[] promote(long newOffset, double[] buf) throws IOException {
			buf = factory.promote(offset, newOffset, size, buf);
			factory.set(newOffset + size, allocated - size, 0);
			offset = newOffset;
			return buf;
		}
		
		public Iterator iterator(long position) {
			throw new UnsupportedOperationException();
		}

		public Iterator appendIterator() {
			throw new UnsupportedOperationException();
		}

		public double getAt(long i) {
			// Reads and writes past capacity grow the array to twice the index plus one. For
			// example, with capacity 0, writing index 0 grows it to 2, index 2 grows it to 6, and
			// index 6 grows it to 14.
			if(i >= allocated) {
				try {
					factory.reallocate(this, (i+1)*2);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			// This is still checked after the grow, because reallocate can leave the length short
			// when its own IOException is caught.
			if(i >= allocated)
				throw new IllegalStateException("Trying to get position "+i+" where allocated length is "+allocated);
			if(i >= size) {
				size = i+1;
			}
			try {
				return factory.get(i+offset);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void read(DataInput stream) throws IOException {
			throw new UnsupportedOperationException();
		}

		public Iterator readIterator() {
			throw new UnsupportedOperationException();
		}

		public void setAt(long i, double v) {
			if(i >= allocated) {
				try {
					factory.reallocate(this, (i+1)*2);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			if(i >= allocated)
				throw new IllegalStateException("Trying to set position "+i+" where allocated length is "+allocated);
			try {
				factory.put(i+offset, v);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			size = i >= size ? i+1: size;
		}

		public long size() {
			return size;
		}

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
			this.offset = off;
		}

		protected void setLength(long len) {
			this.allocated = len;
		}
		
		protected void setNext(OneDimDoubleArrayImpl next) {
			this.next = next;
		}
		
		protected OneDimDoubleArrayImpl getNext() {
			return next;
		}

		/**
		 * Zeroes the whole allocated stretch before a freed array is handed out again, so values
		 * from its earlier use don't show through.
		 */
		protected void reset() {
			try {
				factory.set(offset, allocated, 0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			size = 0;
		}

	}
	
	
	
	@Override
	public OneDimDoubleArray copyOf(OneDimDoubleArray src) {
		OneDimDoubleArray dst = allocate(src.size());
		for(long i = 0; i < src.size(); i++) {
			dst.setAt(i, src.getAt(i));
		}
		return dst;
	}

	public OneDimDoubleArrayFileFactory(File file) throws IOException {
		this(file, DEFAULT_SIZE, true, false);
	}
	
	private static final long DEFAULT_SIZE = 1024;
	private static final int NULL_BYTES_SIZE = 1024;
	
	public OneDimDoubleArrayFileFactory(File file, long initialSize, boolean mapped, boolean compact) throws IOException {
		this.file = file;
		this.compact = compact;
		this.mapped = mapped;
		bytesPer = compact ? 4 : 8;
		raf = new RandomAccessFile(file, "rw");
		// The starting file length is given in elements and converted to bytes. The default of
		// 1024 elements gives 8192 bytes for plain doubles.
		raf.setLength(initialSize * bytesPer);
		if(mapped) {
			fc = raf.getChannel();
			// The map covers the whole file. Each time the file grows, reallocate maps it again
			// and rebuilds the typed view.
			bb = fc.map(FileChannel.MapMode.READ_WRITE, 0, initialSize*bytesPer);
			if(compact)
				ib = bb.asIntBuffer();
			else
				db = bb.asDoubleBuffer();
		} else {
			fc = null;
			bb = null;
			db = null;
			ib = null;
		}
		allocatedSizes = new ArrayList<OneDimDoubleArrayImpl>();
	}

	/**
	 * Uses Object.equals, which compares identity because the array class does not override it.
	 */
	private int indexOf(OneDimDoubleArrayImpl arr) {
		for(int i = 0; i < allocatedSizes.size(); i++) {
			if(arr.equals(allocatedSizes.get(i))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The sum of the lengths of all arrays, including freed ones, counted in elements.
	 */
	protected long allocated() {
		long allocated = 0;
		for(int i = 0; i < allocatedSizes.size(); i++) {
			allocated += allocatedSizes.get(i).getLength();
		}
		return allocated;
	}
	
	/**
	 * Changes arr's length to newArrSize. If the file has too little spare room, it grows the file
	 * and remaps it first. Then it shifts every later array up by the difference and zeroes the
	 * new tail of arr. The steps must come in this order, because the shifts write beyond the old
	 * file end.
	 */
	protected void reallocate(OneDimDoubleArrayImpl arr, long newArrSize) throws IOException {
		int idx = indexOf(arr);
		if(idx < 0)
			throw new IllegalArgumentException("Cannot find "+arr+"");
		long oldArrSize = arr.getLength();
		long deltaArrSize = newArrSize - oldArrSize;
		
		try {
			long currentlyAllocated = allocated();
			long currentlyAvailable = raf.length() / bytesPer;
			System.err.println(currentlyAllocated+"\t"+currentlyAvailable+"\t"+(currentlyAvailable-currentlyAllocated));
			if(currentlyAvailable - currentlyAllocated < deltaArrSize) {
				if(db != null && raf.length() >= Integer.MAX_VALUE)
					throw new IOException("Cannot grow file any further");
				// The new length in bytes is the larger of twice the old length and the old length
				// plus twice the needed bytes. For example, with 8192 bytes, 8 bytes per element
				// and 5000 more elements needed: max(16386, 8192+80000) = 88192. Mapped files are
				// capped at Integer.MAX_VALUE, the most a single map can cover.
				long newSize = (raf.length() + 1) * 2;
				newSize = Math.max(newSize, raf.length() + bytesPer * deltaArrSize * 2);
				newSize = Math.min(mapped ? Integer.MAX_VALUE : Long.MAX_VALUE, newSize);
				raf.setLength(newSize);
				if(mapped) {
					bb = fc.map(FileChannel.MapMode.READ_WRITE, 0, raf.length());
					if(compact)
						ib = bb.asIntBuffer();
					else
						db = bb.asDoubleBuffer();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		arr.setLength(newArrSize);
		// shift every array after this one up by the growth
		double[] buf = null;
		// Works from the last array downward, so each block moves into space that has already been
		// cleared. Moving the lower blocks first would overwrite blocks that have not moved yet.
		for(int i = allocatedSizes.size()-1; i >= idx+1; i--) {
			buf = allocatedSizes.get(i).promote(allocatedSizes.get(i).getOffset()+deltaArrSize, buf);
		}
		if(mapped) {
			long bytesToClear = (newArrSize - oldArrSize) * bytesPer;
			byte[] nullBytes = getNullBytes();
			// The new tail begins at arr's old end, in bytes. It is zeroed in chunks of at most
			// 1024 bytes, and the last chunk is cut to what is left.
			bb.position((int)(arr.getOffset()*bytesPer + oldArrSize*bytesPer));
			for(int i = 0; i < bytesToClear; i += nullBytes.length) {
				bb.put(nullBytes, 0, (int)Math.min(nullBytes.length, bytesToClear - i));
			}
		} else {
			//file based must write the nulls
			raf.seek(arr.getOffset()*bytesPer + oldArrSize*bytesPer);
			long bytesToClear = (newArrSize - oldArrSize) * bytesPer;
			byte[] nullBytes = getNullBytes();
			for(int i = 0; i < bytesToClear; i += nullBytes.length) {
				raf.write(nullBytes, 0, Math.min(nullBytes.length, (int)(bytesToClear - i)));
			}
		}
	}
	
	/**
	 * Only records the array for reuse, and its file space stays reserved. An array made by
	 * another factory is rejected.
	 */
	public void free(OneDimDoubleArray arr) {
		if(arr instanceof OneDimDoubleArrayFileFactory.OneDimDoubleArrayImpl) {
			OneDimDoubleArrayFileFactory.OneDimDoubleArrayImpl arri = (OneDimDoubleArrayFileFactory.OneDimDoubleArrayImpl)arr;
			arri.setNext(free);
			free = arri;
			return;
		} else {
			throw new IllegalArgumentException("I didn't give you that");
		}
	}

	@Override
	public OneDimDoubleArray allocate(long n) {
		OneDimDoubleArrayImpl prev = null;
		OneDimDoubleArrayImpl candidate = free;
		// First fit over the free list: the first freed array whose capacity is at least n is
		// unlinked, cleared and returned, even if it is much larger than n.
		while(candidate != null) {
			if(candidate.getLength() >= n) {
				if(prev == null) {
					free = candidate.getNext();
				} else {
					prev.setNext(candidate.getNext());
				}
				candidate.setNext(null);
				candidate.reset();
				return candidate;
			} else {
				prev = candidate;
				candidate = candidate.getNext();
			}
		}
		// A new array starts with length 0 and is then grown to n. Because it is last in the list,
		// reallocate has no later arrays to shift.
		if(allocatedSizes.isEmpty()) {
			OneDimDoubleArrayImpl o = new OneDimDoubleArrayImpl(this, 0, 0);
			allocatedSizes.add(o);
			try {
				reallocate(o, n);
				return o;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			OneDimDoubleArrayImpl last = allocatedSizes.get(allocatedSizes.size()-1);
			// Places the new array right after the end of the current last array.
			OneDimDoubleArrayImpl o = new OneDimDoubleArrayImpl(this, last.getOffset()+last.getLength(), 0);
			allocatedSizes.add(o);
			try {
				reallocate(o, n);
				return o;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Copies size elements from one element offset to another through buf. The buffer is only
	 * replaced when it is missing or too small. All values are read before any are written, so the
	 * move works even when the two ranges overlap.
	 */
	protected double[] promote(long offset, long newOffset, long size, double[] buf) throws IOException {
		if(size > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Not currently supporting promotion of size > "+Integer.MAX_VALUE);
		if(size > 0) {
			System.err.print("Promotion of "+size+" from "+offset+" to "+newOffset+"...");
			long start = System.currentTimeMillis();
			if(buf == null || buf.length < size) {
				buf = new double[(int)size];
			}
			if(!mapped) {
				raf.seek(offset*bytesPer);
				if(compact) {
					for(int i = 0; i < size; i++) {
						buf[i] = Bits.fromIntPrice(raf.readInt());
					}
					raf.seek(newOffset*bytesPer);
					for(int i = 0; i < size; i++) {
						raf.writeInt(Bits.toIntPrice(buf[i]));
					}
				} else {
					for(int i = 0; i < size; i++) {
						buf[i] = raf.readDouble();
					}
					raf.seek(newOffset*bytesPer);
					for(int i = 0; i < size; i++) {
						raf.writeDouble(buf[i]);
					}
				}
			} else {
				if(compact) {
					ib.position((int)offset);
					for(int i = 0; i < size; i++) {
						buf[i] = Bits.fromIntPrice(ib.get());
					}
					ib.position((int)newOffset);
					for(int i = 0; i < size; i++) {
						ib.put(Bits.toIntPrice(buf[i]));
					}
				} else {
					db.position((int)offset);
					db.get(buf, 0, (int)size);
					db.position((int)newOffset);
					db.put(buf, 0, (int)size);
				}
			}
			long end = System.currentTimeMillis();
			System.err.println("took "+(end-start)+"ms avg "+(1.0*(end-start)/size));
		}
		return buf;
	}

	/**
	 * offset is an element index. The mapped path uses indexed get on the typed view, and the file
	 * path seeks to offset times bytesPer.
	 */
	protected double get(long offset) throws IOException {
		if(mapped) {
			if(compact) {
				return Bits.fromIntPrice(ib.get((int)offset));
			} else {
				return db.get((int)offset);
			}
		} else {
			raf.seek(offset*bytesPer);
			if(compact)
				return Bits.fromIntPrice(raf.readInt());
			else
				return raf.readDouble();
		}
	}

	protected void put(long offset, double v) throws IOException {
		if(mapped) {
			if(compact)
				ib.put((int)offset, Bits.toIntPrice(v));
			else
				db.put((int)offset, v);
		} else {
			raf.seek(offset*bytesPer);
			if(compact)
				raf.writeInt(Bits.toIntPrice(v));
			else
				raf.writeDouble(v);
		}
	}

	/**
	 * Writes v into count consecutive elements starting at offset. reset and promote use it to
	 * zero storage.
	 */
	protected void set(long offset, long count, double v) throws IOException {
		if(mapped) {
			if(compact) {
				ib.position((int)offset);
				int iV = Bits.toIntPrice(v);
				for(long i = 0; i < count; i++) {
					ib.put(iV);
				}
			} else {
				db.position((int)offset);
				for(long i = 0; i < count; i++) {
					db.put(v);
				}
			}
		} else {
			raf.seek(offset*bytesPer);
			if(compact) {
				int iV = Bits.toIntPrice(v);
				for(long i = 0; i < count; i++) {
					raf.writeInt(iV);
				}
			} else {
				for(long i = 0; i < count; i++) {
					raf.writeDouble(v);
				}
			}
		}
	}
	
	/**
	 * The channel exists only in mapped mode.
	 */
	public void close() throws IOException {
		if(fc != null)
			fc.close();
		raf.close();
	}
	
	/**
	 * Demo on a non-mapped, compact file. The first array grows to a capacity of 14 while ten
	 * values are written. After free, the next allocate(0) takes it back from the free list and
	 * zeroes it.
	 */
	public static void main(String[] args) throws IOException {
		OneDimDoubleArrayFactory factory = new OneDimDoubleArrayFileFactory(File.createTempFile("arr", "tmp"), 1024*1024, false, true);
		OneDimDoubleArray arr = factory.allocate(0);
		for(int i = 0; i < 10; i++) {
			double d = Random.nextDouble();
			arr.setAt(i, d);
		}
		factory.free(arr);
		arr = factory.allocate(0);
		OneDimDoubleArray arr2 = factory.allocate(0);
		for(int i = 0; i < 5; i++) {
			double d = Random.nextDouble();
			System.err.println("2:"+d);
			arr2.setAt(i, d);
		}
		OneDimDoubleArray arr3 = arr2.copyOf();
		for(int i = 0; i < 5; i++) {
			double d = Random.nextDouble();
			System.err.println("1:"+d);
			arr.setAt(i, d);
		}
		System.err.println("-----------");
		for(int i = 0; i < arr3.size(); i++) {
			System.err.println("3:"+arr3.getAt(i));
		}
		for(int i = 0; i < arr2.size(); i++) {
			System.err.println("2:"+arr2.getAt(i));
		}
		for(int i = 0; i < arr.size(); i++) {
			System.err.println("1:"+arr.getAt(i));
		}
		
	}
	
}

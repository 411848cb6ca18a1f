package com.telletro.prop.array;

import com.telletro.prop.Random;
import com.telletro.prop.io.Bits;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a concrete implementation of the
 * {@link com.telletro.prop.array.AbstractLargeArray}.  It's meant to allow the user to work with
 * very large arrays of byte[] by storing byte[] primitives in a file on disk and "paging" portions
 * of the data in an as-needed basis.
 * 
 */
public class LargeTwoDimByteArray extends AbstractLargeArray<byte[]> implements TwoDimByteArray, Serializable {

    /**
     * Thread local buffer to read/write data for storage/retrieval from data store...  Note that if you are performing lots
     * of difficult computational work with the values retrieved from a large backing array, you 
     * may assume that the data you accessed from one get(...) will be gone the next time get(...)
     * is called.  Therefore, all of the data needs to be processed before the call to get(...) is made.
     * 
     * Also note: this does not have to be thread safe (copy-on-write) because this is a {@link ThreadLocal}
     * object.
     * 
     */
    protected ThreadLocal<SoftReference<byte[]>> buffer;

    private RandomAccessFile store;
    private File file;
    private int width;

    interface BytePage extends Page<byte[]> {
	/**
	 * @param i element in core array
	 * @param j sub-element in core array
	 * @param v element to store in page
	 * 
	 * @throws IOException
	 *             it will probably nested by some other exception
	 */
	void set(long i, long j, byte v) throws IOException;

	/**
	 * @param i element in core array
	 * @param j sub-element in core array
	 * 
	 * @throws IOException
	 *             it will probably nested by some other exception
	 */
	void write(long i, long j) throws IOException;

	/**
	 * @param i element in core array
	 * @param j sub-element in core array
	 * 
	 * @return location in buffer
	 */
	long pos(long i, long j);

	/**
	 * @return data array
	 */
	byte[] getBytes();

	/**
	 * @param data
	 *            to store in page
	 * @throws IOException
	 *             it will probably nested by some other exception
	 */
	void setBytes(byte[] data) throws IOException;
	
	/**
	 * @param i element in core array
	 * @param j sub-element in core array
	 * 
	 * @return element
	 */
	byte get(long i, long j);

	/**
	 * @return raw buffer array size width
	 */
	public byte[] buffer();
    }

    private class BytePageImpl implements BytePage, Serializable {
	private final byte[] data;
	private final int pageNumber;
	private final long offset;
	private boolean lock;

	/**
	 * Reads data into buffer if backing store already contains data for this element.
	 * 
	 * @param pageNumber
	 * @throws IOException
	 *             it will probably nested by some other exception
	 */
	BytePageImpl(int pageNumber) throws IOException {
	    if (pageNumber < 0) {
		throw new IllegalArgumentException("Page Number " + pageNumber + " is invalid.");
	    }
	    // A page holds pageSize rows of width bytes each, stored row by row; for example, 4 rows
	    // of width 16 take 64 bytes.
	    this.data = new byte[pageSize*width];
	    this.pageNumber = pageNumber;
	    this.offset = locationOfPage(pageNumber);
	    synchronized (store) {
		// Only a page that starts inside the current file is loaded; a page past the end starts as
		// all zeros.
		if (offset < store.length()) {
		    read();
		}
	    }
	}

	public byte[] buffer() {
	    // The row buffer is per thread and softly held; if the collector cleared it, allocate a
	    // new one. Callers on the same thread share it, so the next get overwrites the last
	    // result.
	    SoftReference<byte[]> srB = buffer.get();
	    byte[] b = srB == null ? null : srB.get();
	    if(srB == null || b == null) {
		b = new byte[width];
		srB = new SoftReference<byte[]>(b);
		buffer.set(srB);
	    }
	    return b;
	}
	
	public long pos(long i, long j){
	    // Row-major index inside the page; for example, width 16, row 2, byte 3 gives 35.
	    return i*width + j;
	}
	
	public byte[] getBytes() {
	    return data;
	}

	public void setBytes(byte[] data) throws IOException {
	    // read() passes the page's own array back in, so skip the copy then; never copy more than
	    // the page holds. The whole page is written either way.
	    if(data != this.data)
	    	System.arraycopy(data, 0, this.data, 0, data.length < this.data.length ? data.length:this.data.length);
	    write();
	}
	
	public byte get(long i, long j) {
	    return data[(int)pos(i, j)];
	}
	
	public byte[] get(long i) {
	    byte[] b = buffer();
	    System.arraycopy(data, (int)pos(i, 0), b, 0, width);
	    return b;
	}
	
	public void set(long i, long j, byte v) throws IOException {
	    data[(int)pos(i, j)] = v;
	    write(i, j);
	}

	public void set(long i, byte[] v) throws IOException {
	    System.arraycopy(v, 0, data, (int)pos(i, 0), width);
	    write(i);
	}

	@Override
	public int getPageNumber() {
	    return pageNumber;
	}

	/**
	 * While locked, every write() variant returns at once, so changes stay in memory until
	 * unlock() writes the whole page.
	 */
	public void lock() {
	    synchronized (store) {
		lock = true;
	    }
	}

	public void unlock() throws IOException {
	    synchronized (store) {
		lock = false;
		write();
	    }
	}

	public void write(long i, long j) throws IOException {
	    synchronized (store) {
		if (lock) {
		    return;
		}
		store.seek(offset + (i*width+j));
		store.write(data[(int)pos(i, j)]);
	    }
	}

	public void write(long i) throws IOException {
	    synchronized (store) {
		if (lock) {
		    return;
		}
		store.seek(offset + (i*width));
		store.write(data, (int)pos(i, 0), width);
	    }
	}

	public void write() throws IOException {
	    synchronized (store) {
		if (lock) {
		    return;
		}
		store.seek(offset);
		store.write(data, (int)pos(0, 0), width*pageSize);
	    }
	}

	public void read() throws IOException {
	    synchronized (store) {
		if (offset < 0) {
		    throw new IllegalArgumentException("Offset " + offset + " is illegal");
		}
		store.seek(offset);
		// Near the end of the file fewer bytes than a full page may be read; the rest of data
		// keeps what it already held.
		store.read(data, (int)pos(0,0), pageSize*width);
	    }
	}
    }

    /**
     * iterate over elements in this array, then call done to flush results to disk.
     * 
     * 
     */
    private class IteratorImpl implements ByteIterator {
	private final boolean append;
	private boolean done = false;
	private BytePage lockedPage = null;
	private long position = -1;
	private byte[] buf;

	/**
	 * iterate at a specific location for reads/writes
	 */
	IteratorImpl(long position) {
	    buf = new byte[width];
	    this.append = true;
	    // Stored one before the start because next() increments first; the first next() lands on
	    // position.
	    this.position = position - 1;
	}
	/**
	 * iterate at beginning or end for read/writes
	 * 
	 * @param append 
	 *            iterate to end if true, beginning if false
	 */
	IteratorImpl(boolean append) {
	    buf = new byte[width];
	    this.append = append;
	    if (append) {
		// An append iterator's first next() lands on getCount(), one past the last element.
		position = getCount() - 1;
	    } else {
		// A read iterator's first next() lands on element 0.
		position = -1;
	    }
	}
	
	
	public long current() {
	    return this.position;
	}

	/**
	 * unlocks locked pages if necessary
	 */
	public void done() {
	    throwDone();
	    if (lockedPage != null) {
		try {
		    // Writes made while the page was locked reach disk only here.
		    lockedPage.unlock();
		} catch (IOException e) {
		    throw new RuntimeException(e);
		}
	    }
	    lockedPage = null;
	    done = true;
	}

	void throwDone() {
	    if (done) {
		throw new IllegalStateException("This iterator is done");
	    }
	}

	/**
	 * get current placeholder reference to byte[]
	 * 
	 * @return byte[]...but represents data in place
	 */
	public byte[] get() {
	    throwDone();
	    // Copy into this iterator's own buffer, because getAt returns the thread's shared row
	    // buffer.
	    System.arraycopy(getAt(position), 0, buf, 0, width);
	    return buf;
	}

	/**
	 * advances position
	 */
	public void next() {
	    throwDone();

	    // Increment before dividing, so the page is the one for the new position.
	    int pageNumber = (int) (++position / getPageSize());

	    // Leaving a locked page unlocks it, which writes that page to disk.
	    if (lockedPage != null && lockedPage.getPageNumber() != pageNumber) {
		try {
		    lockedPage.unlock();
		} catch (IOException e) {
		    throw new RuntimeException(e);
		}
		lockedPage = null;
	    }
	    if (lockedPage == null) {
		try {
		    lockedPage = getPage(pageNumber);
		    // Lock the current page so per-row sets don't each hit the disk.
		    lockedPage.lock();
		} catch (IOException e) {
		    throw new RuntimeException(e);
		}
	    }
	}

	/**
	 * set the new value for the current position
	 * 
	 * @param b
	 */
	public void set(byte [] b) {
	    throwDone();
	    if (!append) {
		throw new IllegalStateException("Cannot set bytes on a non-appending iterator.");
	    }
	    // setAt goes through touch, so setting past the end grows the count.
	    setAt(position, b);
	}

	@Override
	protected void finalize() throws Throwable {
	    // If done() was never called, this is the last point where locked changes are written.
	    if (!done)
		done();
	    super.finalize();
	}
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.TwoDimByteArray#readIterator()
     */
    public ByteIterator readIterator() {
	return new LargeTwoDimByteArray.IteratorImpl(false);
    }

    /* (non-Javadoc)
     * @see com.telletro.prop.array.TwoDimByteArray#appendIterator()
     */
    public ByteIterator appendIterator() {
	return new LargeTwoDimByteArray.IteratorImpl(true);
    }

    public ByteIterator iterator(long position) {
	return new LargeTwoDimByteArray.IteratorImpl(position);
    }

    /**
     * @param width
     *            the size of each array item
     * @throws IOException
     *             it will probably nested by some other exception
     */
    public LargeTwoDimByteArray(int width) throws IOException {
	this(width, true);
    }

    /**
     * @param width
     *            the size of each array item
     * 
     * @param copyOnWrite
     * @throws IOException
     *             it will probably nested by some other exception
     */
    public LargeTwoDimByteArray(int width, boolean copyOnWrite) throws IOException {
	init(width, copyOnWrite);
    }

    private static double reasonablePortionOfFreeMemory = .01;
    private static Integer reasonablePageSizeInBytes = null;
    
    /**
     * This will override the "reasonably portion of free memory" setting. Calling setReasonablePortionOfFreeMemory(...) will be ignored unless you set 
     * this back to @code{null}.
     * 
     * @param pageSize
     */
    public static void setReasonablePageSizeInBytes(Integer pageSize) {
	// Passing null brings back sizing by the share of free memory.
	reasonablePageSizeInBytes = pageSize;
    }

    /**
     * Attempts to make each page a portion of free memory for performance reasons.
     * 
     * @param p
     */
    public static final void setReasonablePortionOfFreeMemory(double p) {
	// The share must lie strictly between 0 and 1.
	if (p >= 1)
	    throw new IllegalArgumentException(p + " is illegal.  Specify a number less than 1.0");
	if (p <= 0)
	    throw new IllegalArgumentException(p + " is illegal.  Specify a number greater than 0.0");
	reasonablePortionOfFreeMemory = p;
    }

    /**
     * @return page size to index array
     */
    protected int reasonablePageSize() {
	if(reasonablePageSizeInBytes == null) {
	    // At least 2 rows per page. For example, 1% of 100,000,000 free bytes with width 16 gives
	    // 62,500 rows. Free memory is sampled once, in init.
	    return Math.max(2, (int)(reasonablePortionOfFreeMemory * Runtime.getRuntime().freeMemory() / width));
	}
	return reasonablePageSizeInBytes/width;
    }

    private long locationOfPage(int pageNumber) {
	// Cast to long before multiplying so large page numbers don't overflow int; for example, page
	// 3 with 100 rows of 16 bytes starts at byte 4800.
	return ((long)pageNumber)*getPageSize()*width;
    }

    /**
     * @param i element in core array
     * @param j sub-element in core array
     * 
     * @return value
     */
    public byte getAt(long i, long j) {
	// Reads also call touch, so reading index i makes the count at least i+1.
	touch(i);
	try {
	    long pageNumber = i / getPageSize();
	    // Page numbers are ints, so an index whose page exceeds Integer.MAX_VALUE is rejected.
	    if(pageNumber > Integer.MAX_VALUE) {
		throw new IllegalArgumentException("Index " + i + " would be in page " + pageNumber+" which cannot exist. Try providing a larger default page size.");
	    }
	    long idxInPage = i % getPageSize();

	    BytePage page = getPage((int)pageNumber);
	    return page.get(idxInPage, j);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    /** 
     * @param i element in core array
     * @param j sub-element in core array
     * @param v value to store in page
     * 
     */
    public void setAt(long i, long j, byte v) {
	touch(i);
	try {
	    long pageNumber = i / getPageSize();
	    if(pageNumber > Integer.MAX_VALUE) {
		throw new IllegalArgumentException("Index " + i + " would be in page " + pageNumber+" which cannot exist. Try providing a larger default page size.");
	    }
	    int idxInPage = (int) (i % getPageSize());

	    BytePage page = getPage((int)pageNumber);
	    page.set(idxInPage, j, v);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * test coverage
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
	LargeTwoDimByteArray ltd = new LargeTwoDimByteArray(16);
	
	final int N = 1000000;
	
	ByteIterator itr = ltd.appendIterator();
	for(int i = 0; i < N; i++) {
		if(i%100 == 0)
			System.err.println(i);
	    itr.next();
	    byte [] b = itr.get();
	    Bits.putDouble(b, 0, Random.nextDouble());
	    Bits.putLong(b, 8, (long)i);
	    itr.set(b);
	}
	itr.done();
	itr = null;
	
	File f = new File("testdata");
	ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
	oos.writeObject(ltd);
	oos.close();
	
	ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
	ltd = (LargeTwoDimByteArray) ois.readObject();
	ois.close();
	
	itr = ltd.readIterator();
	for(int i = 0; i < N; i++) {
	    itr.next();
	    byte [] b = itr.get();
	    if(i%100 == 0)
		System.err.println(Bits.getLong(b, 8));
	}

	System.err.println("Page Size:"+ltd.pageSize);
	
	itr.done();
	itr = null;
    }

    @Override
    protected void finalize() throws Throwable {
	// Read the field once, so close and null refer to the same file.
	RandomAccessFile _store = store;
	if(_store != null)
	    _store.close();
	store = null;
	file.delete();
	super.finalize();
    }

    private void init(int width, boolean copyOnWrite) throws IOException {

	if (!copyOnWrite) {
	    pagesQueue = new ReferenceQueue<Page<byte[]>>();
	}

	this.width = width;

	// Must come after width is set, because the size is divided by width.
	pageSize = reasonablePageSize();

	buffer = new ThreadLocal<SoftReference<byte[]>>() {
	    @Override
	    protected SoftReference<byte[]> initialValue() {
		return new SoftReference<byte[]>(new byte[LargeTwoDimByteArray.this.width]);
	    }
	};

	super.init();

	// On re-init from read(), the old store is closed and its file deleted, so its data is
	// dropped.
	if (file != null && store != null) {
	    store.close();
	    file.delete();
	    store = null;
	    file = null;
	}

	// The temp file is created in the working directory and removed at JVM exit if finalize didn't
	// remove it first.
	file = File.createTempFile("TEMP", null, new File("."));
	file.deleteOnExit();
	store = new RandomAccessFile(file, "rw");

	pages = new ArrayList<SoftReference<BytePage>>();
    }

    @Override
    public void read(DataInput in) throws IOException {
	// With existing data, the stream is appended after it, so widths must match.
	if (getCount() > 0) {
	    /**
	     * If there's already data it must be of the same width...
	     */
	    int width = in.readInt();
	    if (this.width != width) {
		throw new IllegalArgumentException("Attempt to append data of width " + width + " to array of width "
			+ this.width);
	    }

	    long count = in.readLong();
	    // Page holding the next free row. For example, pageSize 100 and count 250 give page 2 with
	    // 50 rows left.
	    BytePage currentPage = getPage((int) (getCount() / getPageSize()));
	    long remainingInPage = getPageSize() - (getCount() % getPageSize());
	    /**
	     * First, fill the rest of the current page
	     */
	    int countToFillExisting = (int) (remainingInPage < count ? remainingInPage : count);
	    byte[] _b = currentPage.getBytes();
	    // Read straight into the page array at the first free row; setBytes then writes the page.
	    in.readFully(_b, ((int) (getCount() % getPageSize()))*width, countToFillExisting*width);
	    currentPage.setBytes(_b);
	    count -= countToFillExisting;
	    // Count must grow before existingPages is computed, so later pages follow the filled one.
	    touch((getCount()  - 1) + countToFillExisting);

	    int existingPages = (int) (getCount() / getPageSize());
	    int fullPageCount = (int) (count / getPageSize());
	    int partialPageElements = (int) (count % getPageSize());

	    for (int i = 0; i < fullPageCount; i++) {
		BytePage p = getPage(existingPages + i);
		byte [] b = p.getBytes();
		in.readFully(b, 0, getPageSize()*width);
		p.setBytes(b);
	    }

	    /**
	     * Some less-than-full page
	     */
	    if (partialPageElements > 0) {
		BytePage p = getPage(existingPages + fullPageCount);
		byte [] b = p.getBytes();
		in.readFully(b, 0, partialPageElements*width);
		p.setBytes(b);
	    }
	    touch((getCount() - 1) + count);
	} else {
	    // Stream order is int width, long count, then the rows, matching write(); the stream's
	    // width replaces this array's.
	    init(in.readInt(), true);
	    long len = in.readLong();
	    if(len > 0) {
		// Set the count before paging in data; a length of 0 leaves the array empty.
		touch(len - 1);
	    }
	    
	    int fullPageCount = (int) (getCount() / getPageSize());
	    int partialPageElements = (int) (getCount() % getPageSize());

	    for (int i = 0; i < fullPageCount; i++) {
		BytePage p = getPage(i);
		byte [] b = p.getBytes();
		in.readFully(b, 0, getPageSize()*width);
		p.setBytes(b);
	    }

	    /**
	     * Some less-than-full page
	     */
	    if (partialPageElements > 0) {
		BytePage p = getPage(fullPageCount);
		byte [] b = p.getBytes();
		in.readFully(b, 0, partialPageElements*width);
		p.setBytes(b);
	    }
	}
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	read(in);
    }

    /**
     * Only the write() format goes into Java serialization; readObject rebuilds the state through
     * read().
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	write(out);
    }

    @Override
    public void write(DataOutput out) throws IOException {
	/**
	 * This object must always hold elements of the same size
	 */	
	out.writeInt(width);
	/**
	 * Now, the count
	 */
	out.writeLong(getCount());

	// Whole pages first, then only the used rows of the last page, so exactly count*width bytes
	// follow the header.
	int fullPageCount = (int) (getCount() / getPageSize());
	int partialPageElements = (int) (getCount() % getPageSize());

	for (int i = 0; i < fullPageCount; i++) {
	    out.write(getPage(i).getBytes(), 0, getPageSize()*width);
	}

	/**
	 * Some less-than-full page
	 */
	if (partialPageElements > 0) {
	    out.write(getPage(fullPageCount).getBytes(), 0, partialPageElements*width);
	}
    }

    public byte [] getAt(long i) {
	touch(i);
	try {
	    /**
	     * Array indexes for a given array may not exceed integer max...and realistically, probably not long max since we
	     * plan to hold the array on disk...
	     */
	    long pageNumber = i / pageSize;
	    int idxInPage = (int) (i % pageSize);
	    if(pageNumber > Integer.MAX_VALUE) {
		throw new IllegalArgumentException("Index " + i + " would be in page " + pageNumber+" which cannot exist. Try providing a larger default page size.");
	    }

	    BytePage page = getPage((int)pageNumber);
	    // Returns the thread's shared row buffer.
	    return page.get(idxInPage);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Like {@link java.util.WeakHashMap}, this key (pages array list index) may be null if the value is garbage collected
     */
    private ReferenceQueue pagesQueue;
    private List<SoftReference<BytePage>> pages;
    private long count;
    private int pageSize;
    private boolean copyOnWrite;
    private BytePage lastPage;

    /**
     * This method may be called by multiple threads, but this store is not necessarily thread safe because one thread may
     * change the store (e.g. when initializing) while another is using it.
     * 
     * @param pageNumber
     *            which page to get
     * @return page for page number
     */
    protected synchronized BytePage getPage(int pageNumber) throws IOException {
	/*
	 * Read the last page once into a local var and see if the page matches
	 */
	BytePage myLastPage = lastPage;
	BytePage page = null;
	// Fast path when the same page is used again.
	if(myLastPage != null && pageNumber == myLastPage.getPageNumber()) {
	    page = myLastPage;
	}
	else {
	    // The soft reference may have been cleared; the page is then reloaded from the store.
	    page = pageNumber >= pages.size() ? null : (pages.get(pageNumber) == null ? null : pages.get(pageNumber).get());
	}
	
	if (page == null) {
	    page = new BytePageImpl(pageNumber);
	    /**
	     * The page was never referenced or has been collected; remember the new one.
	     */
	    while (pageNumber >= pages.size()) {
		// Pad with nulls so that list index equals page number.
		pages.add(null);
	    }
	    pages.set(pageNumber, new SoftReference<BytePage>(page));
	}
	/*
	 * Update the last page properly in case we changed the last page numbers...
	 */
	lastPage = page;
	return page;
    }

    public void setAt(long i, byte[] v) {
	touch(i);
	try {
	    /**
	     * Array indexes for a given array may not exceed integer max...and realistically, probably not long max since we
	     * plan to hold the array on disk...
	     */
	    long pageNumber = i / pageSize;
	    if(pageNumber > Integer.MAX_VALUE) {
		throw new IllegalArgumentException("Index " + i + " would be in page " + pageNumber+" which cannot exist. Try providing a larger default page size.");
	    }
	    int idxInPage = (int) (i % pageSize);

	    BytePage page = getPage((int)pageNumber);
	    page.set(idxInPage, v);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    public long size() {
	return count;
    }

    /**
     * @param i maximum of this value and current value
     */
    protected void touch(long i) {
	// Count only grows; it becomes the highest touched index plus 1.
	if(i >= count) {
	    count = i+1;
	}
    }

    /**
     * @return number elements in array
     */
    protected long getCount() {
	return count;
    }

    /**
     * @return size of the pages underneath
     */
    protected int getPageSize() {
	return pageSize;
    }	
}

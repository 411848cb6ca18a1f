/*
 * Stores doubles in a random-access file, keeping only some pages of pageSize doubles in memory in
 * pooled byte buffers. Every access goes through findPage, which evicts unlocked pages while more
 * than maxActivePages are held. It then returns the cached page or builds one, reading the file
 * for pages held before. Evicted dirty pages are written back, and iterators lock their current
 * page so eviction skips it.
 */
package com.altemex.util.array;

import com.altemex.util.Random;
import com.altemex.util.io.Bits;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DoubleFile implements OneDimDoubleArray {
	
	/**
	 * Every file offset is the page number times pageSize times these 8 bytes.
	 */
	public final static int BYTES_PER_DOUBLE = Double.SIZE / Byte.SIZE;
	
	
	private final static int DEFAULT_PAGE_SIZE = 1024;
	private final static int DEFAULT_MAX_ACTIVE_PAGES = 32;
	private final static String DEFAULT_FILE_NAME = "doubles.cache";
	
	/**
	 * sequence breaks ties between pages that have the same access time.
	 */
	interface Page extends Comparable<Page> {
		public double get(int index);
		public void set(int index, double d);
		public boolean isDirty();
		public boolean isLocked();
		public long lastAccess();
		public void lock();
		public void unlock();
		public int getPageNumber();
		public long sequence();
	}
	
	/**
	 * Indexed by page number; null means the page is not in memory.
	 */
	private com.altemex.util.array.DoubleFile.Page[] pages;
	/**
	 * True for every page number ever passed to setPage, whether loaded or evicted; buildPage
	 * reads the file only for these.
	 */
	private boolean[] pageTouched;
	private final RandomAccessFile store;
	private final int pageSize;
	private final int maxActivePages;
	private final BytePool pool;
	

	private static class PageImpl implements com.altemex.util.array.DoubleFile.Page {
		private final byte[] data;
		private final int pageNumber;
		private boolean dirty;
		/**
		 * Nested lock count; the page is locked while it is above zero.
		 */
		private int lock;
		private long lastAccess;

		private final long sequence;
		
		PageImpl(int pageNumber, byte[] data, long sequence) {
			this.sequence = sequence;
			this.pageNumber = pageNumber;
			this.dirty = false;
			this.lock=0;
			this.data = data;
		}

		public double get(int i) {
			lastAccess = System.currentTimeMillis();
			return Bits.getDouble(data,i * DoubleFile.BYTES_PER_DOUBLE );
		}

		public void set(int i, double d) {
			// Any set marks the page dirty, so eviction writes it back.
			dirty = true;
			lastAccess = System.currentTimeMillis();
			Bits.putDouble(data,i * DoubleFile.BYTES_PER_DOUBLE, d);
		}
		
		public byte[] getData() {
			return data;
		}
		public boolean isDirty() {
			return dirty;
		}
		public void lock() {
			lock++;
		}
		public void unlock() {
			lock--;
		}
		public boolean isLocked() {
			if(lock > 0)
				return true;
			return false;
		}
		public long lastAccess() {
			return lastAccess;
		}
		/**
		 * Locked pages sort first; otherwise the more recently accessed page comes first, and on a
		 * tie the one with the larger sequence does.
		 */
		public int compareTo(Page o) {
			if(o==null)
				return 1;
			if(isLocked() ^ o.isLocked()) {
				if(isLocked())
					return -1;
				return 1;
			} else {
				long l = o.lastAccess() - lastAccess();
				
				if(0 == l) {
					long s = o.sequence() - sequence();
					return s < 0 ? -1 : 1;
				}
				// sign is insufficient if Integer is 32 bit and -1L gets cast
				return l < 0 ? -1 : 1;
			}
		}
		public int getPageNumber() {
			return pageNumber;
		}
		public long sequence() {
			return sequence;
		}
	}
	
	private int activePages;
	private long nextSequence;
	
	public DoubleFile() throws FileNotFoundException {
		this(DEFAULT_FILE_NAME,DEFAULT_PAGE_SIZE);
	}
	
	public DoubleFile(int pageSize) throws FileNotFoundException {
		this(DEFAULT_FILE_NAME,pageSize);
	}
	
	public DoubleFile(int pageSize, int maxActivePages) throws FileNotFoundException {
		this(DEFAULT_FILE_NAME,pageSize,maxActivePages);
	}
	
	public DoubleFile(String file) throws FileNotFoundException {
		this(file,DEFAULT_PAGE_SIZE);
	}
	
	public DoubleFile(String file, int pageSize) throws FileNotFoundException {
		this(new File(file),pageSize);
	}
	
	public DoubleFile(String file, int pageSize, int maxActivePages) throws FileNotFoundException {
		this(new File(file),pageSize,maxActivePages);
	}
	
	public DoubleFile(File file) throws FileNotFoundException {
		this(file,DEFAULT_PAGE_SIZE);
	}
	
	public DoubleFile(File file, int pageSize) throws FileNotFoundException {
		this(file,pageSize,DEFAULT_MAX_ACTIVE_PAGES,0);
	}
	
	public DoubleFile(File file, int pageSize, int maxActivePages) throws FileNotFoundException {
		this(file,pageSize,maxActivePages,0);
	}
	
	/**
	 * A file longer than initialMinSize is cut to that length, so with the default 0 an existing
	 * file starts empty.
	 */
	public DoubleFile(File file, int pageSize, int maxActivePages, long initialMinSize) throws FileNotFoundException {
		this.maxActivePages = maxActivePages;
		this.pages = new com.altemex.util.array.DoubleFile.Page[0];
		this.pageTouched = new boolean[0];
		this.store = new RandomAccessFile(file,"rw");
		this.pageSize=pageSize;
		this.pool = new BytePool(pageSize*DoubleFile.BYTES_PER_DOUBLE);
		try {
			if(initialMinSize < store.length())
				store.setLength(initialMinSize);
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Out-of-range requests grow both arrays to twice one more than pageNumber, so page 5 gives
	 * length 12.
	 */
	protected com.altemex.util.array.DoubleFile.Page[] ensurePage(int pageNumber) {
		if(pageNumber >= pages.length) {
			com.altemex.util.array.DoubleFile.Page[] pages = new com.altemex.util.array.DoubleFile.Page[(pageNumber+1)*2];
			boolean[] pageTouched = new boolean[(pageNumber +1)*2];
			System.arraycopy(this.pages, 0, pages, 0, this.pages.length);
			System.arraycopy(this.pageTouched,0,pageTouched, 0, this.pageTouched.length);
			this.pages=pages;
			this.pageTouched=pageTouched;
		}
		
		return this.pages;
	}
	
	protected void setPage(int pageNumber, com.altemex.util.array.DoubleFile.Page page) {
		com.altemex.util.array.DoubleFile.Page[] pages = ensurePage(pageNumber);
		boolean[] pageTouched = this.pageTouched;
		// Plus 1 when a page fills an empty slot, minus 1 when null clears a filled one, otherwise
		// unchanged.
		activePages += (page == null ^ pages[pageNumber] == null) ? page == null ? -1 : 1 : 0;
		pages[pageNumber]  = page;
		// Set even when clearing, so an evicted page is later read back from the file.
		pageTouched[pageNumber] = true;
		this.pages = pages;
		this.pageTouched = pageTouched;
	}
	
	protected com.altemex.util.array.DoubleFile.Page getPage(int pageNumber) {
		com.altemex.util.array.DoubleFile.Page[]  pages = this.pages;
		if(pageNumber < pages.length) {
			return pages[pageNumber];
		}
		return null;
	}
	
	protected com.altemex.util.array.DoubleFile.Page  buildPage(int pageNumber) throws IOException {
		byte[] b = pool.malloc();
		
		// Long arithmetic avoids int overflow; with pageSize 1024, page 3 spans bytes 24576 to
		// 32768.
		long storeOffset = 1l * pageNumber * pageSize * BYTES_PER_DOUBLE;
		long storeOffset2 = storeOffset + (1l * pageSize * BYTES_PER_DOUBLE); 

		long priorLength = store.length();
		
		// The file is extended to cover the whole page before the page is read or written.
		if(storeOffset2 > priorLength) {
			// Should we:
			// store.seek
			// store.length = storeOffset2
			// store.write ... for each thread in the future,
			// would act as a lock
			store.setLength(storeOffset2);
		}

		// only pages that were written before have data in the store
		if(pageNumber < pageTouched.length && pageTouched[pageNumber]) {
			store.seek(1l *pageNumber * pageSize * BYTES_PER_DOUBLE);
			store.read(b);
		}
		
		com.altemex.util.array.DoubleFile.Page page = new com.altemex.util.array.DoubleFile.PageImpl(pageNumber,b,nextSequence++);
		
		setPage(pageNumber,page);
		
		return page;
		
	}
	
	protected void flushPage(com.altemex.util.array.DoubleFile.Page page) throws IOException {
		// Requires a PageImpl; its buffer returns to the pool, so the page must not be used
		// afterwards.
		byte[] b = ((com.altemex.util.array.DoubleFile.PageImpl)page).getData();
		
		if(page.isDirty()) {
			store.seek(1l*page.getPageNumber() * pageSize * BYTES_PER_DOUBLE);
			store.write(b);
		}
		
		setPage(page.getPageNumber(),null);
		
		pool.free(b);
		
	}
	
	protected void flushAll() throws IOException {
		// Evicts unlocked pages in ascending page-number order only while activePages exceeds the
		// limit, and stops once the count is back at the limit; locked pages can keep it above.
		if(activePages > maxActivePages) {
			com.altemex.util.array.DoubleFile.Page[] pages = this.pages;
			for(int i = 0; i < pages.length; i++) {
				if(pages[i] != null && !pages[i].isLocked()) {
					flushPage(pages[i]);
					
					if(activePages <= maxActivePages) {
						break;
					}
				}
			}
		
		}
	}
	
	protected Page findPage(int pageNumber) throws IOException {
		// Eviction runs before lookup, so a newly built page can leave the count one above the
		// limit until the next flushAll.
		flushAll();
		
		com.altemex.util.array.DoubleFile.Page page = getPage(pageNumber);
		if(page == null) {
			page = buildPage(pageNumber);
		}
		return page;
	}

	/**
	 * With pageSize 1024, index 2500 is page 2 at in-page index 452.
	 */
	private final int pageNumber(long idx) {
		return (int) (idx / pageSize);
	}
	
	private final int pageIndex(long idx) {
		return (int) (idx % pageSize);
	}
	
	public double getAt(long idx) {
		try {
			com.altemex.util.array.DoubleFile.Page page = findPage(pageNumber(idx));
			double d = page.get( pageIndex(idx) );
			return d;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void setAt(long idx, double d) {
		try {
			// flushAll runs after the write so the page just built is counted; if that page is
			// evicted, it is written back because it is dirty.
			findPage(pageNumber(idx)).set( pageIndex(idx), d );
			flushAll();
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void close() throws IOException {
		store.close();
	}
	
	public static void main(String[] args) throws IOException {
		// Ten values over pages of 2 with at most 3 active force evictions and write-backs before
		// all of them are read back.
		DoubleFile doubleFile = new DoubleFile(new File("double.cache"),2,3);
		
		int N = 10;

		for(int i = 0; i < N;i++) {
			double d = Random.nextDouble();
			doubleFile.setAt(i, d);
			System.out.println(new StringBuilder().append(i).append(":").append(d));
		}

		for(int i = 0; i < N;i++) {
			double d = doubleFile.getAt(i);
			System.out.println(new StringBuilder().append(i).append(":").append(d));
		}
		
		System.out.println(doubleFile.activePages);
	}

	public com.altemex.util.array.OneDimDoubleArray.Iterator appendIterator() {
		throw new UnsupportedOperationException();
	}

	public OneDimDoubleArray copyOf() {
		throw new UnsupportedOperationException();
	}

	public com.altemex.util.array.OneDimDoubleArray.Iterator iterator(
			long position) {
		return new IteratorImpl(this,position);
	}
	
	/**
	 * Advances one element per get, replace or set, and keeps its current page locked so flushAll
	 * leaves it in memory.
	 */
	private static class IteratorImpl implements com.altemex.util.array.OneDimDoubleArray.Iterator {
		private final DoubleFile source;
		private long position;
		private com.altemex.util.array.DoubleFile.Page currentPage;

		IteratorImpl(DoubleFile source, long position) {
			this.source= source;
			this.position = position;
			this.currentPage = null;
		}
		
		private com.altemex.util.array.DoubleFile.Page page() {
			int pageNumber = source.pageNumber(position);
			// Moving to another page unlocks the old one before the new one is found and locked.
			if(currentPage != null && currentPage.getPageNumber() != pageNumber) {
				currentPage.unlock();
				currentPage = null;
			}
			if(currentPage == null) {
				try {
					currentPage = source.findPage(pageNumber);
					currentPage.lock();
				} catch(IOException e) {
					throw new RuntimeException(e);
				}
			}
			return currentPage;
		}

		public double get() {
			return page().get( source.pageIndex(position++) );
		}

		/**
		 * Returns the old value at the position and stores d there, advancing once.
		 */
		public double replace(double d) {
			com.altemex.util.array.DoubleFile.Page p = page();
			double x = p.get( source.pageIndex(position) );
			p.set( source.pageIndex(position++), d );
			return x;
		}

		public void set(double d) {
			page().set( source.pageIndex(position++), d );
		}
		
		/**
		 * Releases the last page's lock if the iterator is discarded while still holding it.
		 */
		protected void finalize() throws Throwable {
			if(currentPage != null) {
				currentPage.unlock();
			}
			super.finalize();
		}
	}

	public void read(DataInput stream) throws IOException {
		throw new UnsupportedOperationException();
	}

	public com.altemex.util.array.OneDimDoubleArray.Iterator readIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Counts every double the file has room for, including the unused tail of the last page: one
	 * setAt(0) with pageSize 1024 on an empty file gives 1024.
	 */
	public long size() {
		try {
			return store.length() / BYTES_PER_DOUBLE;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void write(DataOutput stream) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public String toString() {
		return new StringBuilder("Active Pages:").append(activePages).append(" Max Pages:").append(maxActivePages).append(" pages.length:").append(pages.length).toString();
	}
}

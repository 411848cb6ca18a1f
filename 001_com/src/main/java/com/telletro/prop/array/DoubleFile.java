/*
 * Stores doubles in a RandomAccessFile as fixed-size pages, each held in a pooled buffer while in
 * memory. getAt, setAt and the iterators all go through findPage, which first evicts unlocked
 * pages while the active count exceeds the limit, then returns the cached page or builds it. Dirty
 * pages are written back on eviction, and pageTouched records which pages already have file
 * content so a rebuilt page is read rather than left zeroed. Iterators keep their current page
 * locked so eviction skips it.
 */
package com.telletro.prop.array;

import com.telletro.prop.Random;
import com.telletro.prop.io.Bits;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A virtual array of doubles, backed by an ordinary file on disk. The contents
 * of the "array" are read from and written to this file lazily, one page at a
 * time. At most a configurable number of pages are held in memory; unlocked
 * pages beyond that are flushed back to the file.
 */
public class DoubleFile implements OneDimDoubleArray {

	public static final int BYTES_PER_DOUBLE = 8;

	private static final int DEFAULT_PAGE_SIZE = 1024; // 8192 bytes
	private static final int DEFAULT_MAX_ACTIVE_PAGES = 32; // 256K bytes
	private static final String DEFAULT_FILE_NAME = "doubles.cache";

	private static class PageImpl implements Page {
		private final byte[] data;
		private boolean dirty;
		private int lock;
		private long lastAccess;
		private final int pageNumber;
		private final long sequence;

		PageImpl(int pageNumber, byte[] data, long sequence) {
			this.sequence = sequence;
			this.pageNumber = pageNumber;
			dirty = false;
			lock = 0;
			this.data = data;
		}

		public double get(int i) {
			lastAccess = System.currentTimeMillis();
			return Bits.getDouble(data, i * 8);
		}

		public void set(int i, double d) {
			dirty = true;
			lastAccess = System.currentTimeMillis();
			Bits.putDouble(data, i * 8, d);
		}

		public byte[] getData() {
			return data;
		}

		public boolean isDirty() {
			return dirty;
		}

		/**
		 * The lock is a counter, so nested locks need as many unlocks before the page can be
		 * evicted.
		 */
		public void lock() {
			lock++;
		}

		public void unlock() {
			lock--;
		}

		public boolean isLocked() {
			if (lock > 0)
				return true;
			return false;
		}

		public long lastAccess() {
			return lastAccess;
		}

		/**
		 * Puts locked pages before unlocked ones, then the most recently accessed first, with
		 * equal access times going to the page built later.
		 */
		public int compareTo(Page o) {
			if (o == null)
				return 1;
			if (isLocked() ^ o.isLocked()) {
				if (isLocked())
					return -1;
				return 1;
			}

			long l = o.lastAccess() - lastAccess();
			if (0 == l) {

				l = o.sequence() - sequence();
				return l < 0 ? -1 : 1;
			}
			return l < 0 ? -1 : 1;

		}

		public int getPageNumber() {
			return pageNumber;
		}

		public long sequence() {
			return sequence;
		}

	}

	private static class IteratorImpl implements
			OneDimDoubleArray.Iterator {
		private final DoubleFile source;
		private long position;
		private Page currentPage;

		IteratorImpl(DoubleFile source, long position) {
			this.source = source;
			this.position = position;
			this.currentPage = null;
		}

		/**
		 * Reuses the held page while the position stays on it; on crossing a page boundary it
		 * releases the old lock before locking the next, so each iterator pins at most one page.
		 * IOExceptions are rethrown as RuntimeExceptions.
		 */
		private Page page() {
			int pageNumber = source.pageNumber(position);
			if (currentPage != null
					&& currentPage.getPageNumber() != pageNumber) {
				currentPage.unlock();
				currentPage = null;
			}
			if (currentPage == null) {
				try {
					currentPage = source.findPage(pageNumber);
					currentPage.lock();
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}
			return currentPage;
		}

		public double get() {
			return page().get(source.pageIndex(position++));
		}

		public double replace(double d) {
			Page p = page();
			double x = p.get(source.pageIndex(position));
			p.set(source.pageIndex(position++), d);
			return x;
		}

		public void set(double b) {
			page().set(source.pageIndex(position++), b);
		}

		/**
		 * Releases the lock if the iterator is dropped while holding a page, so that page can be
		 * evicted again.
		 */
		protected void finalize() throws Throwable {
			if (currentPage != null) {
				currentPage.unlock();
			}
			super.finalize();
		}

	}

	interface Page extends Comparable<Page> {
		double get(int index);

		void set(int index, double d);

		boolean isDirty();

		boolean isLocked();

		long lastAccess();

		void lock();

		void unlock();

		int getPageNumber();

		long sequence();
	}

	private Page[] pages;
	/**
	 * Stays true once a page has been built, so later rebuilds read it back from the file.
	 */
	private boolean[] pageTouched;
	private final RandomAccessFile store;
	private final int pageSize;
	private final int maxActivePages;
	private final BytePool pool;
	private int activePages;
	private long nextSequence;

	public DoubleFile() throws FileNotFoundException {
		this(DEFAULT_FILE_NAME, DEFAULT_PAGE_SIZE);
	}

	public DoubleFile(int pageSize) throws FileNotFoundException {
		this(DEFAULT_FILE_NAME, pageSize);
	}

	public DoubleFile(String file) throws FileNotFoundException {
		this(file, DEFAULT_PAGE_SIZE);
	}

	public DoubleFile(String file, int pageSize) throws FileNotFoundException {
		this(new File(file), pageSize);
	}

	public DoubleFile(File file) throws FileNotFoundException {
		this(file, DEFAULT_PAGE_SIZE);
	}

	public DoubleFile(File file, int pageSize) throws FileNotFoundException {
		this(file, pageSize, DEFAULT_MAX_ACTIVE_PAGES, 0L);
	}

	public DoubleFile(File file, int pageSize, int maxActivePages,
			long initialMinSize) throws FileNotFoundException {

		this.maxActivePages = maxActivePages;
		pages = new Page[0];
		pageTouched = new boolean[0];
		store = new RandomAccessFile(file, "rw");
		this.pageSize = pageSize;
		pool = new BytePool(pageSize * 8);
		try {
			// A file longer than initialMinSize is cut down to it, so with the default of 0 any
			// earlier content is dropped at construction.
			if (initialMinSize < store.length()) {
				store.setLength(initialMinSize);
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}

	}

	/**
	 * Grows both arrays to twice the requested page count: asking for page 5 while they hold 0
	 * slots makes them 12 long, keeping existing entries.
	 */
	protected Page[] ensurePage(int pageNumber) {
		if (pageNumber >= pages.length) {
			Page[] pages = new Page[(pageNumber + 1) * 2];
			boolean[] pageTouched = new boolean[(pageNumber + 1) * 2];
			System.arraycopy(this.pages, 0, pages, 0, this.pages.length);
			System.arraycopy(this.pageTouched, 0, pageTouched, 0,
					this.pageTouched.length);
			this.pages = pages;
			this.pageTouched = pageTouched;
		}
		return pages;
	}

	protected void setPage(int pageNumber, Page page) {
		Page[] pages = ensurePage(pageNumber);
		boolean[] pageTouched = this.pageTouched;

		// Counts transitions only: +1 when an empty slot gets a page, -1 when a page is cleared, 0
		// when a page replaces a page or null replaces null.
		activePages += ((page == null) ^ (pages[pageNumber] == null) ? (page == null ? -1
				: 1)
				: 0);
		pages[pageNumber] = page;
		// Set even when clearing, which is what marks a flushed page as having content in the
		// file.
		pageTouched[pageNumber] = true;

		this.pages = pages;
		this.pageTouched = pageTouched;

	}

	protected Page getPage(int pageNumber) {
		Page[] pages = this.pages;
		if (pageNumber < pages.length) {
			return pages[pageNumber];
		}
		return null;
	}

	protected Page buildPage(int pageNumber) throws IOException {
		byte[] b = pool.malloc();
		// For pageSize 1024, page 3 spans bytes 24576 up to 32768; the file is extended to that
		// end, and 1L keeps the products in long arithmetic.
		long storeOffset = 1L * pageNumber * pageSize * BYTES_PER_DOUBLE;
		long storeOffset2 = storeOffset + (1L * pageSize * BYTES_PER_DOUBLE);
		long priorLength = store.length();
		if (storeOffset2 > priorLength) {
			store.setLength(storeOffset2);
		}
		// A page never built before has nothing written, so the zeroed buffer from the pool is
		// used as is.
		if (pageNumber < pageTouched.length && pageTouched[pageNumber]) {
			store.seek(1L * pageNumber * pageSize * 8L);
			store.read(b);
		}
		Page page = new PageImpl(pageNumber, b, nextSequence++);
		setPage(pageNumber, page);
		return page;
	}

	protected void flushPage(Page page) throws IOException {
		byte[] b = ((PageImpl) page).getData();
		if (page.isDirty()) {
			store.seek(1L * page.getPageNumber() * pageSize * 8L);
			store.write(b);
		}
		// The buffer goes back to the pool after the write, so this page object must not be used
		// again.
		setPage(page.getPageNumber(), null);
		pool.free(b);
	}

	/**
	 * Evicts in page-number order, skipping locked pages, and stops as soon as the count is back
	 * within the limit.
	 */
	protected void flushAll() throws IOException {
		if (activePages > maxActivePages) {
			Page[] pages = this.pages;
			for (int i = 0; i < pages.length; i++) {
				if ((pages[i] != null) && !pages[i].isLocked()) {
					flushPage(pages[i]);
					if (activePages <= maxActivePages) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Eviction runs before the lookup, so a newly built page can leave one more page active than
	 * the limit until the next flushAll.
	 */
	protected Page findPage(int pageNumber) throws IOException {

		flushAll();

		Page page = getPage(pageNumber);
		if (page == null) {
			page = buildPage(pageNumber);
		}
		return page;
	}

	private final int pageNumber(long idx) {
		return (int) (idx / pageSize);
	}

	private final int pageIndex(long idx) {
		return (int) (idx % pageSize);
	}

	public double getAt(long idx) {
		try {
			Page page = findPage(pageNumber(idx));
			double d = page.get(pageIndex(idx));
			return d;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public void setAt(long idx, double value) {
		try {
			Page page = findPage(pageNumber(idx));
			page.set(pageIndex(idx), value);
			// Flushing after the write means the page just changed may itself be written out and
			// evicted if it is unlocked and early in page order.
			flushAll();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public void close() throws IOException {
		store.close();
	}

	public static void main(String[] args) throws IOException {

		// Page size 2 and a limit of 3 with ten values need five pages, so eviction and rereads
		// from the file happen during the demo.
		DoubleFile doubleFile = new DoubleFile(new File("double.cache"), 2, 3,
				0);

		int N = 10;
		for (int i = 0; i < N; i++) {
			double d;
			doubleFile.setAt(i, (d = Random.nextDouble()));
			System.out.println(i + ":" + d);
		}

		for (int i = 0; i < N; i++) {
			double d;
			d = doubleFile.getAt(i);
			System.out.println(i + ":" + d);
		}

		System.out.println(doubleFile.activePages);
	}

	public OneDimDoubleArray.Iterator appendIterator() {
		throw new UnsupportedOperationException();
	}

	public OneDimDoubleArray copyOf() {
		throw new UnsupportedOperationException();
	}

	public OneDimDoubleArray.Iterator iterator(long position) {
		return new IteratorImpl(this, position);
	}

	public void read(DataInput stream) throws IOException {
		throw new UnsupportedOperationException();
	}

	public OneDimDoubleArray.Iterator readIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Counts every double the file can hold, including unused slots at the ends of pages that
	 * buildPage extended it to cover.
	 */
	public long size() {
		try {
			return store.length() / 8;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public void write(DataOutput stream) throws IOException {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		return "Active Pages:" + activePages + " Max Pages:" + maxActivePages
				+ " pages.length:" + pages.length;
	}

}

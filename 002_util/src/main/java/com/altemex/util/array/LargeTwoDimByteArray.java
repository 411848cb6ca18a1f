/*
 * Stores a growable sequence of fixed-width byte rows in a temporary file in the working
 * directory, and keeps pages of rows in memory. Each row index is split into a page number and a
 * slot. getPage finds or loads the page, and the page writes each change through to the file
 * unless it is locked. Iterators lock the page they are on, so their writes stay in memory until
 * the page is unlocked and written whole. Serialization writes the width, the row count and the
 * packed rows. Reading rebuilds an empty array or appends to existing rows. Pages synchronize on
 * store.
 */
package com.altemex.util.array;

import com.altemex.util.Random;
import com.altemex.util.io.Bits;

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
 * A TwoDimByteArray backed by a random access file.
 *
 */

public class LargeTwoDimByteArray extends AbstractLargeArray<byte[]> implements TwoDimByteArray, Serializable {

    /**
     * Contract for one page: a flat buffer of pageSize rows of width bytes each, addressed by
     * row-in-page and byte-in-row, with calls that push all or part of it to the backing file.
     */
    interface BytePage extends Page<byte[]> {

        byte[] buffer();

        long pos(long index, long subIndex);

        byte[] getBytes();

        void setBytes(byte[] b) throws IOException;

        byte get(long i, long j);

        void set(long i, long j, byte v) throws IOException;

        void write(long i, long j) throws IOException;

    }

    /**
     * Row r of the page sits at data[r*width] and mirrors the file region starting at offset plus
     * r*width. While lock is set, every write call returns without touching the file.
     */
    private class BytePageImpl implements BytePage, Serializable {

        private final byte[] data;
        private final int pageNumber;
        private final long offset;
        private boolean lock;

        BytePageImpl(int pageNumber) throws IOException {
            if (pageNumber < 0)
                throw new IllegalArgumentException("Page Number " + pageNumber + " is invalid.");

            // For example, pageSize 1000 and width 16 give a 16000-byte page.
            data = new byte[pageSize * width];
            this.pageNumber = pageNumber;
            this.offset = locationOfPage(pageNumber);
            // Only a page whose start lies inside the current file is read back. A page past the
            // end stays zero-filled, which is how newly appended pages begin.
            synchronized (store) {
                if (offset < store.length())
                    read();
            }
        }

        @Override
        public byte[] buffer() {
            // Returns a per-thread scratch row of width bytes and recreates it if its soft
            // reference was cleared. Every get(index) on the same thread reuses this array, so a
            // caller must copy it before the next read.
            SoftReference<byte[]> srB = buffer.get();
            byte[] b = srB == null ? null : srB.get();
            if (srB == null || b == null) {
                b = new byte[width];
                srB = new SoftReference<byte[]>(b);
                buffer.set(srB);
            }
            return b;
        }

        @Override
        public long pos(long index, long subIndex) {
            // The index is relative to the page. For example, width 16, row 3 and byte 5 give
            // 3*16+5 = 53.
            return index * width + subIndex;
        }

        @Override
        public byte[] getBytes() {
            return data;
        }

        @Override
        public void setBytes(byte[] b) throws IOException {
            // Copies at most data.length bytes, so a longer array is cut off and a shorter one
            // only overwrites the front of the page. When b is the page's own buffer, the copy is
            // skipped and only the write runs.
            if (b != data)
            	System.arraycopy(b, 0, data, 0, b.length < data.length ? b.length : data.length);
            // Writes the whole page to the file unless the page is locked.
            write();
        }

        @Override
        public byte get(long index, long subIndex) {
            return data[(int)pos(index, subIndex)];
        }

        @Override
        public byte[] get(long index) {
            byte[] b = buffer();
            // Copies the row into the thread's scratch buffer instead of handing out a view of
            // data.
            System.arraycopy(data, (int)pos(index, 0), b, 0, width);
            return b;
        }

        @Override
        public void set(long index, long subIndex, byte v) throws IOException {
            data[(int)pos(index, subIndex)] = v;
            // Memory is updated first and the file after, so a locked page still holds the new
            // value in data.
            write(index, subIndex);
        }

        @Override
        public void set(long index, byte[] v) throws IOException {
            System.arraycopy(v, 0, data, (int)pos(index, 0), width);
            write(index);
        }

        @Override
        public int getPageNumber() {
            return pageNumber;
        }

        @Override
        public void lock() {
            // Changing lock under the store monitor keeps it from flipping while another thread is
            // inside a write.
            synchronized (store) {
                lock = true;
            }
        }

        @Override
        public void unlock() throws IOException {
            synchronized (store) {
                lock = false;
                // Unlocking writes the entire page, which catches up on every write that was
                // skipped while the lock was held.
                write();
            }
        }

        @Override
        public void write(long index, long subIndex) throws IOException {
            synchronized (store) {
                if (lock)
                    return;
                // The file position is the page offset plus pos, because a page's rows lie
                // contiguously in the file.
                store.seek(offset + index * width + subIndex);
                store.write(data[(int)pos(index, subIndex)]);
            }
        }

        @Override
        public void write(long index) throws IOException {
            synchronized (store) {
                if (lock)
                    return;
                store.seek(offset + index * width);
                store.write(data, (int)pos(index, 0), width);
            }
        }

        @Override
        public void write() throws IOException {
            synchronized (store) {
                if (lock)
                    return;
                store.seek(offset);
                store.write(data, (int)pos(0, 0), width * pageSize);
            }
        }

        @Override
        public void read() throws IOException {
            synchronized (store) {
                if (offset < 0) {
                    throw new IllegalArgumentException("Offset " + offset + " is illegal");
                }
                store.seek(offset);
                // When the file ends inside this page, read may fill only part of data, and the
                // remaining bytes keep their zeros.
                store.read(data, (int)pos(0, 0), pageSize * width);
            }
        }

    }

    /**
     * Cursor over rows that must be advanced with next before the first get. It keeps the page
     * under the cursor locked, so each set writes only memory until the cursor leaves the page or
     * done is called. lockedPage also holds a strong reference to that page.
     */
    private class IteratorImpl implements ByteIterator {

        private final boolean append;
        private boolean done = false;

        //the page currently held locked by this iterator
        private BytePage lockedPage = null;
        private long position = -1;

        private byte[] buf;

        /**
         * Starts one row before initialPosition so that the first next lands on it. This cursor
         * always accepts set.
         */
        IteratorImpl(long initialPosition) {
            buf = new byte[width];
            this.append = true;
            position = initialPosition - 1;
        }

        /**
         * An append cursor starts after the last counted row, so its first next lands on row
         * getCount(). A read cursor's first next lands on row 0.
         */
        IteratorImpl(boolean append) {
            buf = new byte[width];
            this.append = append;
            if (append)
                position = getCount() - 1;
            else
                position = -1;
        }

        public long current(){
            return position;
        }

        @Override
        public void done() {
            throwDone();

            //release the page lock so it can be flushed
            if (lockedPage != null)
                try {
                    lockedPage.unlock();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            lockedPage = null;

            done = true;
        }

        void throwDone() {
            if (done)
                throw new IllegalStateException("This iterator is done");
        }

        @Override
        public byte[] get() {
            throwDone();
            // getAt returns the thread's shared scratch row, so it is copied into buf. Callers get
            // the same buf on every call, and it can be edited and passed back to set.
            System.arraycopy(getAt(position), 0, buf, 0, width);
            return buf;
        }

        @Override
        public void next() {
            throwDone();
            position ++;
            // For example, pageSize 1000 and position 2500 give page 2.
            int pageNumber = (int) (position / pageSize);
            // Moving onto another page first unlocks the old one, which writes it to the file in
            // full.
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
                    lockedPage.lock();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void set(byte[] b) {
            throwDone();
            if (!append)
                throw new IllegalStateException("Cannot set bytes on a non-appending iterator.");

            // setAt goes through touch, so setting a row past the end extends size().
            setAt(position, b);
        }

        @Override
        protected void finalize() throws Throwable {
            // Releases a page lock the caller left held, so the page still gets written.
            if (!done)
                done();
            super.finalize();
        }

    }

    @Override
    public TwoDimByteArray.ByteIterator readIterator() { return new IteratorImpl(false); }
    @Override
    public TwoDimByteArray.ByteIterator appendIterator() { return new IteratorImpl(true); }

    @Override
    public TwoDimByteArray.ByteIterator iterator(long index) { return new IteratorImpl(index); }

    /**
     * Per-thread scratch row shared by every page for get(index) results.
     */
    protected ThreadLocal<SoftReference<byte[]>> buffer;

    private RandomAccessFile store;
    private File file;

    private int width;

    private ReferenceQueue pagesQueue;
    /**
     * Indexed by page number and padded with nulls. Pages are held softly so unused ones can be
     * reclaimed, and a reclaimed page is rebuilt by reading its region back from the file.
     */
    private List<SoftReference<BytePage>> pages;

    /**
     * One past the highest row index touched so far. It only grows, through touch.
     */
    private long count;

    /**
     * Rows per page, fixed when init runs.
     */
    private int pageSize;

    private boolean copyOnWrite;

    /**
     * Instantiates a copy on write LargeTwoDimByteArray.
     *
     * @param width the width of the arrays in this container
     *
     * @throws IOException if the backing file can't be created
     */
    public LargeTwoDimByteArray(int width) throws IOException {
        this(width, true);
    }

    /**
     * Instantiates a LargeTwoDimByteArray.
     *
     * @param width the width of the arrays in this container
     * @param copyOnWrite whether or not the array should "copy on write".
     *
     * @throws IOException if the backing file can't be created
     */
    public LargeTwoDimByteArray(int width, boolean copyOnWrite) throws IOException {
        init(width, copyOnWrite);
    }


    /**
     * These static settings are shared by every instance and only affect arrays whose init runs
     * after they change, since pageSize is computed there.
     */
    private static double reasonablePortionOfFreeMemory = .01;
    private static Integer reasonablePageSizeInBytes = null;

    public static void setReasonablePageSizeInBytes(Integer pageSize) {
        reasonablePageSizeInBytes = pageSize;
    }

    public static final void setReasonablePortionOfFreeMemory(double p) {
        if (p >= 1)
            throw new IllegalArgumentException(p + " is illegal.  Specify a number less than 1.0");
        if (p <= 0)
            throw new IllegalArgumentException(p + " is illegal.  Specify a number greater than 0.0");
        reasonablePortionOfFreeMemory = p;
    }

    /**
     * With a fixed size of 1,000,000 bytes and width 16, the result is 62500 rows. Otherwise 1% of
     * 200,000,000 free bytes divided by 16 gives 125000 rows, and never fewer than 2.
     */
    protected int reasonablePageSize() {
        if (reasonablePageSizeInBytes == null)
            return Math.max(2, (int)(reasonablePortionOfFreeMemory * Runtime.getRuntime().freeMemory() / width));
        else
            return reasonablePageSizeInBytes / width;
    }

    private long locationOfPage(int pageNumber) {
        // The leading 1L makes the product long, so offsets beyond int range do not wrap. For
        // example, page 3, pageSize 1000 and width 16 give 48000.
        return 1L * pageNumber * getPageSize() * width;
    }

    @Override
    public byte getAt(long i, long j) {
        // touch runs before the lookup, so reading past the end still raises the count.
        touch(i);
        try {
            // For example, pageSize 1000 and i 2500 give page 2 and slot 500. The page number must
            // fit an int because pages is indexed by int.
            long pageNumber = i / getPageSize();
            if (pageNumber > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Index " +
                        i + " would be in page " + pageNumber + " which cannot exist. Try providing a larger default page size.");
            long idxInPage = i % getPageSize();
            BytePage page = getPage((int)pageNumber);
            return page.get(idxInPage, j);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setAt(long i, long j, byte v) {
        touch(i);
        try {
            long pageNumber = i / getPageSize();
            if (pageNumber > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Index " +
                        i + " would be in page " + pageNumber + " which cannot exist. Try providing a larger default page size.");
            int idxInPage = (int) (i % getPageSize());
            BytePage page = getPage((int)pageNumber);
            page.set(idxInPage, j, v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Appends a million 16-byte rows (a random double, then the row number) through the append
     * iterator. It then serializes the array to a file, reads it back and prints every hundredth
     * row number through a read iterator.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        LargeTwoDimByteArray ltd = new LargeTwoDimByteArray(16);
        int N = 1000000;
        ByteIterator itr = ltd.appendIterator();
        for (int i = 0; i < N; i++) {
            if (i%100 == 0)
                System.err.println(i);
            itr.next();
            byte[] b = itr.get();
            Bits.putDouble(b, 0, Random.nextDouble());
            Bits.putLong(b, 8, i);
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
        for (int i = 0; i < N; i++) {
            itr.next();
            byte[] b = itr.get();
            if (i%100 == 0)
                System.err.println(Bits.getLong(b, 8));
        }
        System.err.println("Page Size:" + ltd.pageSize);
        itr.done();
        itr = null;

    }



    //remove the data file on GC
    @Override
    protected void finalize() throws Throwable {
        // Reads store into a local once so that the null check and the close act on the same
        // reference, then deletes the temp file.
        RandomAccessFile _store = store;
        if (_store != null)
            _store.close();
        store = null;
        file.delete();
        super.finalize();
    }

    /**
     * Sets width, page size and the thread scratch buffer. It then replaces any earlier backing
     * file with a new empty temp file and an empty page table. Both the constructors and read on
     * an empty array call it.
     */
    private void init(int width, boolean copyOnWrite) throws IOException {
        if (!copyOnWrite)
            pagesQueue = new ReferenceQueue();
        this.width = width;

        pageSize = reasonablePageSize();

        buffer = new ThreadLocal<SoftReference<byte[]>>() {
            @Override
            protected SoftReference<byte[]> initialValue() {
                return new SoftReference<byte[]>(new byte[width]);
            }
        };

        super.init();
        if (file != null && store != null) {

            //discard the previous backing file
            store.close();
            file.delete();
            store = null;
            file = null;
        }
        // Creates the temp file with prefix TEMP in the current working directory.
        file = File.createTempFile("TEMP", null, new File("."));
        store = new RandomAccessFile(file, "rw");

        pages = new ArrayList<SoftReference<BytePage>>();
    }

    @Override
    public void read(DataInput in) throws IOException {
        // Expects the layout that write produces. A non-empty array appends the incoming rows
        // after its last row, and the incoming width must match.
        if (getCount() > 0) {
            int width = in.readInt();
            if (this.width != width)
                throw new IllegalArgumentException("Attempt to append data of width "
                       + width + " to array of width " + this.width);
            long count = in.readLong();
            //fill up the last page
            BytePage currentPage =
                getPage((int)(getCount() / getPageSize()));
            long remainingInPage = getPageSize() - (getCount() % getPageSize());
            int countToFillExisting = (int)(remainingInPage < count ? remainingInPage : count);
            byte[] _b = currentPage.getBytes();
            // Reads straight into the page's own buffer at the first free slot. setBytes then
            // skips the copy and writes the whole page.
            in.readFully(_b, (int)(getCount() % getPageSize()) * width, countToFillExisting * width);
            currentPage.setBytes(_b);
            count -= countToFillExisting;
            // Continuing the example, count becomes 3000, so existingPages is 3. That leaves one
            // full page and 300 rows, and count ends at 4300.
            touch(getCount() - 1 + countToFillExisting);
            int existingPages = (int)(getCount() / getPageSize());
            int fullPageCount = (int) (count / getPageSize());
            int partialPageElements = (int) (count % getPageSize());
            touch(getCount() - 1 + count);
            for (int i = 0; i < fullPageCount; i++) {
                BytePage p = getPage(existingPages + i);
                byte[] b = p.getBytes();
                in.readFully(b, 0, getPageSize() * width);
                p.setBytes(b);
            }
            if (partialPageElements > 0) {
                BytePage p = getPage(existingPages + fullPageCount);
                byte[] b = p.getBytes();
                in.readFully(b, 0, partialPageElements * width);
                p.setBytes(b);
            }
        } else {

            // An empty array takes its width from the stream. init discards the current file
            // first.
            init(in.readInt(), true);

            long len = in.readLong();
            // touch(len - 1) sets the count to len. A length of 0 leaves the count unchanged.
            if (len > 0)
                touch(len - 1);

            int fullPageCount = (int) (getCount() / getPageSize());
            int partialPageElements = (int) (getCount() % getPageSize());
            for (int i = 0; i < fullPageCount; i++) {
                BytePage p = getPage(i);
                byte[] b = p.getBytes();
                in.readFully(b, 0, getPageSize() * width);
                p.setBytes(b);
            }
            if (partialPageElements > 0) {
                BytePage p = getPage(fullPageCount);
                byte[] b = p.getBytes();
                in.readFully(b, 0, partialPageElements * width);
                p.setBytes(b);
            }
        }

    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java deserialization does not run the constructors here, so count starts at 0 and read
        // takes the empty-array branch, which creates a fresh backing file.
        read(in);
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        write(out);
    }

    @Override
    public void write(DataOutput out) throws IOException {

        // Layout: int width, long count, then count*width row bytes in index order.
        out.writeInt(width);

        out.writeLong(getCount());

        int fullPageCount = (int) (getCount() / getPageSize());
        int partialPageElements = (int) (getCount() % getPageSize());
        for (int i = 0; i < fullPageCount; i++) {
            out.write(getPage(i).getBytes(), 0, getPageSize() * width);
        }
        if (partialPageElements > 0) {
            // Only the used rows of the last page are written, not its unused tail.
            out.write(getPage(fullPageCount).getBytes(), 0, partialPageElements * width);
        }

    }

    @Override
    public byte[] getAt(long i) {
        touch(i);
        try {
            long pageNumber = i / pageSize;
            int idxInPage = (int) (i % pageSize);
            if (pageNumber > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Index " +
                        i + " would be in page " + pageNumber + " which cannot exist. Try providing a larger default page size.");
            BytePage page = getPage((int) pageNumber);
            return page.get(idxInPage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    private BytePage lastPage;
    /**
     * Synchronized so that the page table and lastPage change together. A hit on lastPage skips
     * the list lookup. A missing or reclaimed page is built again by BytePageImpl, which reads its
     * bytes from the file when they exist. lastPage also keeps the most recent page strongly
     * reachable.
     */
    protected synchronized BytePage getPage(int pageNumber) throws IOException {
        BytePage myLastPage = lastPage;
        BytePage page = null;
        if (myLastPage != null && pageNumber == myLastPage.getPageNumber()) {
            page = myLastPage;
        } else {
            page = pageNumber >= pages.size() ? null :
                (pages.get(pageNumber) == null ? null : pages.get(pageNumber).get());
        }
        if (page == null) {
            page = new BytePageImpl(pageNumber);
            // Pads the list with nulls so that set can place the page at its own index.
            while (pageNumber >= pages.size())
                pages.add(null);
            pages.set(pageNumber, new SoftReference<BytePage>(page));
        }
        lastPage = page;
        return page;
    }

    @Override
    public void setAt(long i, byte[] v) {
        touch(i);
        try {
            long pageNumber = i / pageSize;
            if (pageNumber > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Index " +
                        i + " would be in page " + pageNumber + " which cannot exist. Try providing a larger default page size.");
            int idxInPage = (int) (i % pageSize);
            BytePage page = getPage((int) pageNumber);
            page.set(idxInPage, v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long size() {
        return count;
    }

    /**
     * For example, with count 10, touch(14) makes the count 15, while touch(3) changes nothing.
     */
    protected void touch(long i) {
        if (i >= count) {
            count = i + 1;
        }
    }

    protected long getCount() {
        return count;
    }
    protected int getPageSize() {
        return pageSize;
    }

}

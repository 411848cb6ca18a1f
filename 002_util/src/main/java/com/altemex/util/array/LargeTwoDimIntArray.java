/*
 * Presents rows of width ints on top of a byte-row array whose rows are 4*width bytes, with int j
 * packed at byte offset 4*j by Bits. Row reads unpack into one reused int buffer. Cell and row
 * writes fetch the stored bytes, patch them and store the row back. Iterators wrap the byte
 * iterators in the same way. The serialized form is the int width followed by the byte array's own
 * form.
 */
package com.altemex.util.array;

import com.altemex.util.io.Bits;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A TwoDimIntArray backed by a LargeTwoDimByteArray.
 *
 */
public class LargeTwoDimIntArray implements TwoDimIntArray {

    final private TwoDimByteArray data;
    private int[] buffer;
    private int width;

    private static class IntIteratorImpl implements IntIterator {

        private final TwoDimByteArray.ByteIterator itr;
        /**
         * Reused by every get, so each call overwrites the array returned before.
         */
        private final int[] buffer;

        IntIteratorImpl(final TwoDimByteArray.ByteIterator itr,
                final int width) {
            this.itr = itr;
            this.buffer = new int[width];
        }

        @Override
        public void done() {
            itr.done();
        }

        @Override
        public int[] get() {
            final byte[] b = itr.get();
            for (int j = 0 ; j < buffer.length ; j++) {
                buffer[j] = Bits.getInt(b, j*4);
            }
            return buffer;
        }

        @Override
        public void next() {
            itr.next();
        }

        @Override
        public void set(final int[] i) {
            // Starts from the row's current bytes, so ints past i.length keep their stored values.
            final byte[] b = itr.get();
            for (int j = 0 ; j < i.length ; j++)
                Bits.putInt(b, j*4, i[j]);
            itr.set(b);
        }
    }

    public LargeTwoDimIntArray(final int width) throws IOException {
        this.width = width;
        // width*32/8 is 4 bytes per int. For example, width 5 gives 20-byte rows.
        data = new LargeTwoDimByteArray(width * 32/8);
        buffer = new int[width];
    }

    @Override
    public IntIterator appendIterator() {
        return new IntIteratorImpl(data.appendIterator(), width);
    }

    @Override
    public int getAt(final long i, final long j) {
        // Reads the 4 bytes starting at byte j*4 of row i.
        return Bits.getInt(data.getAt(i), (int)(j * 4));
    }

    @Override
    public IntIterator

            readIterator() {
        return new IntIteratorImpl(data.readIterator(), width);
    }

    @Override
    public void setAt(final long i, final long j, final int v) {
        final byte[] b = data.getAt(i);
        Bits.putInt(b, (int)(j * 4), v);
        data.setAt(i, b);
    }

    @Override
    public int[] getAt(final long i) {
        final byte[] b = data.getAt(i);
        for (int j = 0 ; j < width ; j++) {
            buffer[j] = Bits.getInt(b, j*4);
        }
        // This shared buffer is overwritten by the next getAt(i) call.
        return buffer;
    }


    @Override
    public void read(final DataInput stream) throws IOException {
        // Reads the width that write puts in front of the byte array's data, then sizes the buffer
        // to match.
        width = stream.readInt();
        buffer = new int[width];
        data.read(stream);
    }

    @Override
    public void setAt(final long i, final int[] v) {
        final byte[] b = data.getAt(i);
        for (int j = 0 ; j < width ; j++)
            Bits.putInt(b, j*4, v[j]);
        data.setAt(i, b);
    }

    @Override
    public void write(final DataOutput stream) throws IOException {
        stream.writeInt(width);
        data.write(stream);
    }

    @Override
    public long size() {
        return data.size();
    }

}

/*
 * Stream-reading contract shaped like java.io.InputStream, with ByteBuffer standing in for byte
 * arrays so an implementation fills a caller-supplied buffer.
 */
package com.telletro.prop.io;

import java.io.IOException;

public interface InputStream {
    public int read() throws IOException;
    public int read(ByteBuffer b) throws IOException;
    public int read(ByteBuffer b, int off, int len) throws IOException;
    public long skip(long n) throws IOException;
    public int available() throws IOException;
    public void close() throws IOException;
    public void mark(int readlimit);
    public void reset() throws IOException;
    boolean markSupported();
}

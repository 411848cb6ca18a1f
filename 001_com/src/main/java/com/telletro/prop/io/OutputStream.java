/*
 * Write-side counterpart of this package's InputStream: java.io.OutputStream's methods, with
 * ByteBuffer in place of byte arrays.
 */
package com.telletro.prop.io;

import java.io.IOException;

public interface OutputStream {
    public void write(int b) throws IOException;
    public void write(ByteBuffer b) throws IOException;
    public void write(ByteBuffer b, int off, int len) throws IOException;
    public void flush() throws IOException;
    public void close() throws IOException;
}

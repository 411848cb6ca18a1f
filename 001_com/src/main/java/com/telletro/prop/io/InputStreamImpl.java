/*
 * Adapts either a java.io.InputStream or this package's InputStream so it can be used as both
 * types. The constructor used sets exactly one of the two fields, and every method delegates to
 * that one. Byte arrays and ByteBuffers are converted at the boundary whenever the delegate
 * expects the other form.
 */
package com.telletro.prop.io;

import java.io.IOException;

public class InputStreamImpl extends java.io.InputStream implements InputStream {


	private final java.io.InputStream javaInputStream;
	private final InputStream anyInputStream;
	public InputStreamImpl(java.io.InputStream inputStream) {
		this.javaInputStream=inputStream;
		this.anyInputStream=null;
	}

	public InputStreamImpl(InputStream inputStream) {
		this.anyInputStream=inputStream;
		this.javaInputStream=null;
	}

	public int available() throws IOException {
		return anyInputStream!=null?
				anyInputStream.available():
					javaInputStream.available();

	}
	
	public void close() throws IOException {
		if(anyInputStream!=null)
			anyInputStream.close();
		else
			javaInputStream.close();
	}

	public void mark(int readlimit) {
		if(anyInputStream!=null)
			anyInputStream.mark(readlimit);
		else
			javaInputStream.mark(readlimit);
	}

	public boolean markSupported() {
		return anyInputStream!=null?
				anyInputStream.markSupported():
					javaInputStream.markSupported();
	}

	public int read() throws IOException {
		return anyInputStream!=null?
				anyInputStream.read():
					javaInputStream.read();
	}

	public int read(byte[] b) throws IOException {
		if(anyInputStream!=null) {
			// ByteBufferImpl keeps the caller's array itself, so bytes the delegate stores into
			// the buffer appear directly in b.
			final ByteBuffer wrap=new ByteBufferImpl(b);
			return anyInputStream.read(wrap);
		}
		else {
			return javaInputStream.read(b);
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if(anyInputStream!=null) {
			final ByteBuffer wrap=new ByteBufferImpl(b);
			return anyInputStream.read(wrap, off, len);
		}
		else {
			return javaInputStream.read(b, off,len);
		}
	}

	public int read(ByteBuffer b) throws IOException {
		if(anyInputStream!=null) {
			return anyInputStream.read(b);
		}
		else {
			// The buffer's array is read into and then passed back through set, so a ByteBuffer
			// whose get does not return its own storage still receives the data.
			final byte[] arr = b.get();
			final int i = javaInputStream.read(arr);
			b.set(arr);
			return i;
		}
	}

	public int read(ByteBuffer b, int off, int len) throws IOException {
		if(anyInputStream!=null) {
			return anyInputStream.read(b, off,len);
		}
		else {
			final byte[] arr=b.get();
			final int i=javaInputStream.read(arr, off,len);
			// Copies back the full len range starting at off whatever count was read. For example,
			// read(b, 2, 3) returning 1 still copies positions 2 to 4, and an end-of-stream -1
			// still copies the range.
			b.set(arr, off,len);
			return i;
		}
	}

	public void reset() throws IOException {
		if(anyInputStream!=null)
			anyInputStream.reset();
		else
			javaInputStream.reset();
	}

	public long skip(long n) throws IOException {
		return anyInputStream!=null?
				anyInputStream.skip(n):
					javaInputStream.skip(n);
	}

}

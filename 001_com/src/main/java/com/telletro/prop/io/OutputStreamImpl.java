/*
 * Adapts either a java.io.OutputStream or this package's OutputStream so it serves as both. The
 * constructor sets exactly one delegate, and every method forwards to it, wrapping arrays in
 * ByteBufferImpl or unwrapping buffers with get as the delegate requires.
 */
package com.telletro.prop.io;

import java.io.IOException;

public class OutputStreamImpl extends
java.io.OutputStream implements OutputStream {

	private final java.io.OutputStream javaOutputStream;
	private final OutputStream anyOutputStream;
	public OutputStreamImpl(java.io.OutputStream outputStream) {
		this.javaOutputStream = outputStream;
		this.anyOutputStream = null;
	}

	public OutputStreamImpl(OutputStream outputStream) {
		this.anyOutputStream = outputStream;
		this.javaOutputStream = null;
	}

	public void write(int b) throws IOException {
		if (this.anyOutputStream != null) {
			final OutputStream out = this.anyOutputStream;
			out.write(b);
		}
		else {
			this.javaOutputStream.write(b);
		}
	}

	public void write(byte[] b) throws IOException {
		if (this.anyOutputStream != null) {
			final ByteBuffer wrap = new ByteBufferImpl(b);
			final OutputStream out = this.anyOutputStream;
			out.write(wrap);
		}
		else {
			this.javaOutputStream.write(b);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (this.anyOutputStream != null) {
			// off and len index into the wrapped array itself, since ByteBufferImpl holds b
			// without copying it.
			final ByteBuffer wrap = new ByteBufferImpl(b);
			final OutputStream out = this.anyOutputStream;
			out.write(wrap, off, len);
		}
		else {
			this.javaOutputStream.write(b, off, len);
		}
	}

	public void write(ByteBuffer b) throws IOException {
		if (this.anyOutputStream != null) {
			final OutputStream out = this.anyOutputStream;
			out.write(b);
		}
		else {
			// Writes the whole array returned by get, so that array's length decides how many
			// bytes go out.
			this.javaOutputStream.write(b.get());
		}
	}

	public void write(ByteBuffer b, int off, int len) throws IOException {
		if (this.anyOutputStream != null) {
			final OutputStream out = this.anyOutputStream;
			out.write(b, off, len);
		}
		else {
			// off and len apply to the array from get, just as java.io.OutputStream.write(byte[],
			// int, int) applies them to its array.
			this.javaOutputStream.write(b.get(), off, len);
		}
	}

	public void flush() throws IOException {
		if (this.anyOutputStream != null) {
			this.anyOutputStream.flush();
		}
		else {
			this.javaOutputStream.flush();
		}
	}

	public void close() throws IOException {
		if (this.anyOutputStream != null)
			this.anyOutputStream.close();
		else
			this.javaOutputStream.close();
	}
}

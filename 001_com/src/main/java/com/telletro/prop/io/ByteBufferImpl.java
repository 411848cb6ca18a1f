/*
 * Keeps the caller's array without copying it, so get returns that very array.
 */
package com.telletro.prop.io;

public class ByteBufferImpl implements ByteBuffer {

	private final byte[] b;

	public ByteBufferImpl(byte[] b) {
		this.b = b;
	}

	@Override
	public byte[] get() {
		return b;
	}

	@Override
	public void set(byte[] b) {
		System.arraycopy(b, 0, this.b, 0, Math.min(b.length, this.b.length));
	}

	@Override
	public void set(byte[] b, int off, int len) {
		// Source and destination use the same off, so bytes land at the positions they had in b.
		System.arraycopy(b, off, this.b, off, len);
	}
}

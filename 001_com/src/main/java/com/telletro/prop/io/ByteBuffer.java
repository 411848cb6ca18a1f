/*
 * Mutable byte-array holder: get exposes the array, and set copies bytes into it.
 */
package com.telletro.prop.io;

public interface ByteBuffer {
	public byte[] get();
	public void set(byte b[]);
	public void set(byte b[], int off, int len);
}

/*
 * Recycles byte buffers of one fixed length: malloc reuses a returned buffer, zero-filled, or
 * allocates one; free checks length and duplicates.
 */
package com.telletro.prop.array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BytePool {

	private final List<byte[]> pool = new ArrayList<byte[]>();
	private final int size;

	public BytePool(int size) {
		this.size = size;
	}

	public byte[] malloc() {
		if (pool.isEmpty()) {
			return new byte[size];
		}
		byte[] b = pool.remove(0);
		Arrays.fill(b, (byte)0);
		return b;
	}

	public void free(byte[] b) {
		if (b.length != size) {
			throw new IllegalArgumentException("byte[] of length " + b.length
					+ " cannot be returned to this pool expecting "
					+ "length " + size);
		}
		// Arrays compare by identity, so only the same buffer counts as already freed.
		int idx = pool.indexOf(b);
		if (idx >= 0) {
			throw new IllegalArgumentException(
					"byte[] has already been freed; found at index " + idx);
		}

		pool.add(b);
	}

}

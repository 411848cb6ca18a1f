package com.telletro.prop.io;

import java.io.IOException;

/**
 * The reading end of an in-memory pipe, fed by a {@link PipedOutputStream}.
 * <p>
 * Unlike java.io.PipedInputStream the buffer grows instead of stalling the writers, any number of
 * (short-lived) threads may write, and there is no check whether the writing thread is still alive.
 * Reads block until data is there and return what is available; once the output side is closed
 * and the buffer is drained, reads return -1.
 */
public class PipedInputStream extends java.io.InputStream {

	private byte[] buffer = new byte[1024];
	private int head = 0;
	private int count = 0;
	private boolean writeClosed = false;
	private boolean readClosed = false;

	public PipedInputStream() {
	}

	/*
	 * Appends bytes written to the output side, growing the buffer as needed.
	 */
	synchronized void receive(byte[] b, int off, int len) {
		if (readClosed) {
			return;
		}
		if (head + count + len > buffer.length) {
			byte[] dest = count + len > buffer.length ? new byte[Math.max(buffer.length * 2, count + len)] : buffer;
			System.arraycopy(buffer, head, dest, 0, count);
			buffer = dest;
			head = 0;
		}
		System.arraycopy(b, off, buffer, head + count, len);
		count += len;
		notifyAll();
	}

	/*
	 * Called when the output side is closed: readers get -1 once the buffer is drained.
	 */
	synchronized void closeWrite() {
		writeClosed = true;
		notifyAll();
	}

	private void await() throws IOException {
		while (count == 0 && !writeClosed && !readClosed) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new java.io.InterruptedIOException();
			}
		}
	}

	@Override
	public synchronized int read() throws IOException {
		await();
		if (count == 0) {
			return -1;
		}
		count--;
		return buffer[head++] & 0xFF;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		await();
		if (count == 0) {
			return -1;
		}
		int n = Math.min(len, count);
		System.arraycopy(buffer, head, b, off, n);
		head += n;
		count -= n;
		return n;
	}

	@Override
	public synchronized int available() {
		return count;
	}

	@Override
	public synchronized void close() {
		readClosed = true;
		buffer = new byte[0];
		head = 0;
		count = 0;
		notifyAll();
	}

}

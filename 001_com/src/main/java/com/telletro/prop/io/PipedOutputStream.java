package com.telletro.prop.io;

import java.io.IOException;

/**
 * The writing end of an in-memory pipe: bytes written go straight into the connected
 * {@link PipedInputStream}, which grows to hold them. Safe to write from many threads.
 */
public class PipedOutputStream extends java.io.OutputStream {

	private final PipedInputStream sink;

	public PipedOutputStream(PipedInputStream sink) throws IOException {
		this.sink = sink;
	}

	@Override
	public void write(int b) {
		sink.receive(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		sink.receive(b, off, len);
	}

	/**
	 * Closes the pipe: the reader gets -1 once it has read what was written.
	 */
	@Override
	public void close() {
		sink.closeWrite();
	}

}

/*
 * Tests several stream helpers of this package: FileTail following a growing and then recreated
 * file, a hex round trip of bytes and of serialized objects, a stream whose close ends a process,
 * and layered InputStreamImpl and OutputStreamImpl wrappers carrying DataOutputStream values and a
 * ByteBuffer slice.
 */
package com.telletro.prop.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StreamsTest {

	/**
	 * Writes text to f, replacing its contents unless append is true.
	 */
	private static void write(File f, boolean append, String text) throws IOException {
		FileWriter w = new FileWriter(f, append);
		w.write(text);
		w.close();
	}

	@Test
	public void fileTailHandsOnAppendedLinesAndFollowsRotation() throws Exception {
		File f = File.createTempFile("tail", ".log");
		try {
			write(f, false, "one\n");
			final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
			// With these arguments the line already in the file, "one", is delivered first.
			FileTail tail = new FileTail(f, 20, true, new FileTailListener() {
				public void newFileLine(String line) {
					lines.add(line);
				}
			});
			try {
				assertEquals("one", lines.poll(10, TimeUnit.SECONDS));
				write(f, true, "two\nthree\n");
				assertEquals("two", lines.poll(10, TimeUnit.SECONDS));
				assertEquals("three", lines.poll(10, TimeUnit.SECONDS));
				// A line without its newline is held back; "four" arrives only once "r\n"
				// completes it.
				write(f, true, "fou");
				Thread.sleep(200);
				write(f, true, "r\n");
				assertEquals("four", lines.poll(10, TimeUnit.SECONDS));
				// Deleting and rewriting the file stands for rotation, and the tail must read the
				// new file from its start.
				assertTrue(f.delete());
				write(f, false, "new\n");
				assertEquals("new", lines.poll(10, TimeUnit.SECONDS));
			} finally {
				tail.stopTailing();
			}
		} finally {
			f.delete();
		}
	}

	@Test
	public void hexInputStreamReadsWhatHexOutputStreamWrote() throws Exception {
		HexOutputStream out = new HexOutputStream();
		out.write(new byte[] { 0, 0x7F, (byte) 0x80, (byte) 0xFF, 0x3C });
		HexInputStream in = new HexInputStream(out.toString());
		// Bytes come back as unsigned values from 0 to 255, and -1 marks the end.
		for (int b : new int[] { 0, 0x7F, 0x80, 0xFF, 0x3C, -1 })
			assertEquals(b, in.read());
		java.io.Serializable value = new java.util.ArrayList<Object>(java.util.Arrays.asList("x", -3L, 2.5));
		assertEquals(value, HexInputStream.hexToObject(HexOutputStream.objectToHex(value)));
	}

	@Test
	public void processKillInputStreamEndsItsProcessOnClose() throws Exception {
		// Runs the sleep command, so the test needs it on the path; the process must already have
		// ended when close returns.
		Process p = new ProcessBuilder("sleep", "60").start();
		ProcessKillInputStream in = new ProcessKillInputStream(p.getInputStream(), p, "sleep");
		assertTrue(p.isAlive());
		in.close();
		assertFalse(p.isAlive());
	}

	@Test
	public void wrappedStreamsRoundTripValues() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStreamImpl inner = new OutputStreamImpl(bytes);
		// java.io.OutputStream is not imported, so the cast names this package's OutputStream and
		// picks that constructor; the same holds for InputStream and ByteBuffer below.
		DataOutputStream out = new DataOutputStream(new OutputStreamImpl((OutputStream) inner));
		out.writeInt(42);
		out.writeUTF("héllo");
		out.writeDouble(-1.5);
		// Writes bytes 8 and 9 (offset 1, length 2 of {7, 8, 9}) straight after the
		// DataOutputStream values.
		inner.write(new ByteBufferImpl(new byte[] { 7, 8, 9 }), 1, 2);
		out.close();

		InputStreamImpl innerIn = new InputStreamImpl(new ByteArrayInputStream(bytes.toByteArray()));
		DataInputStream in = new DataInputStream(new InputStreamImpl((InputStream) innerIn));
		assertEquals(42, in.readInt());
		assertEquals("héllo", in.readUTF());
		assertEquals(-1.5, in.readDouble(), 0);
		ByteBuffer buf = new ByteBufferImpl(new byte[4]);
		// Asks for 3 bytes at offset 1, but only 8 and 9 remain, so 2 is returned and the buffer
		// becomes [0, 8, 9, 0].
		assertEquals(2, innerIn.read(buf, 1, 3));
		assertEquals("[0, 8, 9, 0]", java.util.Arrays.toString(buf.get()));
		assertEquals(-1, in.read());
		in.close();
	}
}

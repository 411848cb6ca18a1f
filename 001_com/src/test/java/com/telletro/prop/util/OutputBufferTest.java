/*
 * Tests OutputBuffer, which after attach captures lines written to System.out and System.err into
 * a bounded buffer read through getLines until detach. The first test shows it keeps the newest
 * lines first, each with a time prefix, and that detach returns quickly; the second that no line
 * is lost when both streams are written at once.
 */
package com.telletro.prop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class OutputBufferTest {

	@Test
	public void keepsTheLastLinesWrittenToStdoutByShortLivedThreads() throws Exception {
		// Capacity 3, so of ten lines only line9, line8 and line7 remain, newest first.
		OutputBuffer ob = new OutputBuffer(3);
		ob.attach();
		try {
			for (int i = 0; i < 10; i++) {
				final int n = i;
				Thread t = new Thread() {
					public void run() {
						System.out.println("line" + n);
					}
				};
				t.start();
				t.join();
			}
			Thread.sleep(100); // the writers are dead before the lines are read
		} finally {
			long start = System.currentTimeMillis();
			ob.detach();
			// the readers end as soon as the pipes are closed, not by detach's timeouts
			assertTrue(System.currentTimeMillis() - start < 4000);
		}
		String[] lines = ob.getLines();
		assertEquals(3, lines.length);
		// Each kept line starts with an hh:mm:ss time and a dash.
		assertTrue(lines[0], lines[0].matches("\\d\\d:\\d\\d:\\d\\d-line9"));
		assertTrue(lines[1], lines[1].endsWith("-line8"));
		assertTrue(lines[2], lines[2].endsWith("-line7"));
	}

	@Test
	public void keepsEveryLineOfStdoutAndStderrWrittenAtOnce() throws Exception {
		OutputBuffer ob = new OutputBuffer(20000);
		ob.attach();
		try {
			Thread err = new Thread() {
				public void run() {
					for (int i = 0; i < 10000; i++)
						System.err.println("err" + i);
				}
			};
			err.start();
			for (int i = 0; i < 10000; i++)
				System.out.println("out" + i);
			err.join();
		} finally {
			ob.detach();
		}
		// 20000 distinct lines show that none of the 10000 out and 10000 err lines was dropped or
		// merged.
		assertEquals(20000, new HashSet<String>(Arrays.asList(ob.getLines())).size());
	}
}

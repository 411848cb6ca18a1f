/*
 * Tests GlibEventLoop's reference counting and task queue: ref starts the loop, interrupt and
 * interruptAndWait hand Runnables to the loop thread, and the last unref stops it.
 */
package com.telletro.prop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class GlibEventLoopTest {

	@Test
	public void runnablesRunOnTheLoopThreadUntilTheLastUnref() {
		final List<String> ran = new CopyOnWriteArrayList<String>();
		Runnable record = new Runnable() {
			public void run() {
				ran.add(Thread.currentThread().getName());
			}
		};
		// The first ref starts the loop.
		assertTrue(GlibEventLoop.ref(null));
		assertTrue(GlibEventLoop.isRunning());
		// True once record has run on the loop thread within the timeout.
		assertTrue(GlibEventLoop.interruptAndWait(record, 10000));
		// tasks queued from another thread run in their order (the first holds the loop until all are queued)
		final List<String> order = new CopyOnWriteArrayList<String>();
		// Holding order while queueing makes the first task block in its own synchronized block,
		// so all three are queued before any runs.
		synchronized (order) {
			for (final String s : new String[] { "A", "B", "C" })
				GlibEventLoop.interrupt(new Runnable() {
					public void run() {
						synchronized (order) {
							order.add(s);
						}
					}
				});
		}
		// Last reference, so the loop stops; the second name in ran comes from this call.
		assertTrue(GlibEventLoop.unref(record));
		assertFalse(GlibEventLoop.isRunning());
		assertEquals("[GlibEventLoop, GlibEventLoop]", ran.toString());
		assertEquals("[A, B, C]", order.toString());
	}
}

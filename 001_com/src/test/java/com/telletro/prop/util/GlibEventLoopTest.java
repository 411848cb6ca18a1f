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
		assertTrue(GlibEventLoop.ref(null));
		assertTrue(GlibEventLoop.isRunning());
		assertTrue(GlibEventLoop.interruptAndWait(record, 10000));
		assertTrue(GlibEventLoop.unref(record));
		assertFalse(GlibEventLoop.isRunning());
		assertEquals("[GlibEventLoop, GlibEventLoop]", ran.toString());
	}
}

/*
 * Unit tests for core helpers: AsciiDictionary interning, PoliteThread stop requests,
 * ReflectionTools calls on array elements, and EventQueuingModelImpl's ordered dispatch, folding
 * of repeated events and pausing. The event tests wait on latches or poll with 10-second limits,
 * so a worker that never dispatches fails the test instead of hanging it.
 */
package com.telletro.prop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CoreUtilitiesTest {

	@Test
	public void asciiDictionaryHandsOutInternedStrings() {
		byte[] b = "MSFTIBMMSFT".getBytes();
		AsciiDictionary dict = new AsciiDictionaryImpl();
		// assertSame shows the dictionary hands out the same instance as the literal for equal
		// bytes; the 2-byte slice at offset 7 yields "MS", a separate entry.
		assertSame("MSFT", dict.get(b, 0, 4));
		assertSame("IBM", dict.get(b, 4, 3));
		assertSame("MSFT", dict.get(b, 7, 4));
		assertSame("MS", dict.get(b, 7, 2));
	}

	@Test
	public void politeThreadStopsWhenAskedByItsId() throws Exception {
		PoliteThread t = new PoliteThread(new Runnable() {
			public void run() {
				while (!PoliteThread.currentThreadStopRequested()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		t.start();
		// false for the test's own thread, which is not a PoliteThread, and true for t's id.
		assertFalse(PoliteThread.pleaseStop(Thread.currentThread().getId()));
		assertTrue(PoliteThread.pleaseStop(t.getId()));
		t.join(10000);
		assertFalse(t.isAlive());
	}

	@Test
	public void reflectionToolsInvokeOnEachElement() throws Exception {
		// The null element checks that invokeOnElements leaves null in the result for a null
		// entry.
		Thread[] threads = { new Thread("one"), null, new Thread("two") };
		threads[2].setDaemon(true);
		assertArrayEquals(new Object[] { "one", null, "two" }, ReflectionTools.invokeOnElements(threads, "getName"));
		Object[] daemons = ReflectionTools.invokeOnElements(threads, "isDaemon");
		// The result array takes the boxed return type of the method, Boolean[] for isDaemon.
		assertEquals(Boolean[].class, daemons.getClass());
		assertArrayEquals(new Object[] { false, null, true }, daemons);
		// defaultValue gives the zero of a wrapper class, 0L for Long.
		assertEquals(0L, ReflectionTools.defaultValue(Long.class));
	}

	@Test
	public void queuedEventsAreDispatchedInOrderWithRepeatsFolded() throws Exception {
		final CountDownLatch inFirst = new CountDownLatch(1), release = new CountDownLatch(1), done = new CountDownLatch(3);
		final List<String> seen = new CopyOnWriteArrayList<String>();
		EventQueuingModelImpl<String> model = new EventQueuingModelImpl<String>(true, Thread.NORM_PRIORITY, String.class) {
			public void dispatchEvent(String evt) {
				seen.add(evt);
				inFirst.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				done.countDown();
			}
		};
		// dispatchEvent blocks on release, so "a", "b", "a" queue up while "first" is still being
		// dispatched.
		model.fireEvent("first");
		assertTrue(inFirst.await(10, TimeUnit.SECONDS));
		model.fireEvent("a");
		model.fireEvent("b");
		model.fireEvent("a");
		release.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The repeated "a" is dispatched only once and after "b", so folding keeps the latest
		// position; done counting to 3 confirms three dispatches.
		assertEquals(java.util.Arrays.asList("first", "b", "a"), seen);
	}

	@Test
	public void pausingAnIdleQueueReturnsAndHoldsEventsUntilResumed() throws Exception {
		final List<String> seen = new CopyOnWriteArrayList<String>();
		final EventQueuingModelImpl<String> model = new EventQueuingModelImpl<String>(true, Thread.NORM_PRIORITY, String.class) {
			public void dispatchEvent(String evt) {
				seen.add(evt);
			}
		};
		model.fireEvent("first");
		// Polls every 20 ms, for at most 10 seconds, until the first event has been dispatched.
		for (long end = System.currentTimeMillis() + 10000; seen.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
			;
		Thread.sleep(100); // the worker is now idle, waiting for events
		// pauseEvents runs on its own daemon thread so that if it blocked on the idle worker the
		// join would time out and the assertion fail rather than hang the test.
		Thread pauser = new Thread(model::pauseEvents);
		pauser.setDaemon(true);
		pauser.start();
		pauser.join(10000);
		assertFalse(pauser.isAlive());
		// While paused, "held" must stay queued and only be dispatched after resumeEvents.
		model.fireEvent("held");
		Thread.sleep(100);
		assertEquals(java.util.Arrays.asList("first"), seen);
		model.resumeEvents();
		for (long end = System.currentTimeMillis() + 10000; seen.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20))
			;
		assertEquals(java.util.Arrays.asList("first", "held"), seen);
	}
}

/*
 * Keeps a process-wide registry of live large arrays so each can be finalized when the JVM shuts
 * down. Subclasses call init() to add themselves as a soft reference tied to a shared queue; a
 * low-priority daemon thread drains that queue and drops cleared references, and a shutdown hook
 * calls finalize() on every instance still reachable. Every access to the list is synchronized on
 * the list itself.
 */
package com.telletro.prop.array;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLargeArray<T> extends AbstractArray<T> {

	private static ReferenceQueue<AbstractLargeArray<?>> refqueue = new ReferenceQueue<AbstractLargeArray<?>>();
	private static List<SoftReference<AbstractLargeArray<?>>> instances = new ArrayList<SoftReference<AbstractLargeArray<?>>>();

	static {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// remove() blocks until the collector clears a registered reference, so
						// this loop sits idle between clearings.
						SoftReference<AbstractLargeArray<?>> sr = (SoftReference<AbstractLargeArray<?>>) refqueue
								.remove();
						synchronized (instances) {
							instances.remove(sr);
						}
					} catch (InterruptedException ie) {
						ie.printStackTrace();
						continue;
					}
				}
			}
		}, "AbstractLargeArray Reference Queue");
		t.setPriority(Thread.NORM_PRIORITY - 1);
		t.setDaemon(true);
		t.start();

		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			public void run() {
				synchronized (instances) {
					for (SoftReference<AbstractLargeArray<?>> ltda : instances) {
						AbstractLargeArray<?> ref = ltda.get();
						if (null != ref) {
							try {
								ref.finalize();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}

					}
				}
			}

		}));
	}

	/**
	 * An instance that never calls this is not in the registry, so the shutdown hook will not
	 * finalize it.
	 */
	protected void init() {
		synchronized (instances) {
			instances.add(new SoftReference(this, refqueue));
		}
	}

	protected interface Page<T> {
		public T get(long idx);

		public void set(long idx, T val) throws IOException;

		public int getPageNumber();

		public void lock();

		public void unlock() throws IOException;

		public void write(long idx) throws IOException;

		public void write() throws IOException;

		public void read() throws IOException;

	}

}

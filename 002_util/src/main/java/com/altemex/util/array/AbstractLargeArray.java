/*
 * Keeps a registry of live large arrays through soft references so that a shutdown hook can
 * finalize each one that still exists. Subclasses register themselves by calling init. A daemon
 * thread removes registry entries once their arrays are cleared. The Page interface describes the
 * lockable, individually written pages that subclasses work with.
 */
package com.altemex.util.array;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLargeArray<T> extends AbstractArray<T> {
	private static ReferenceQueue<AbstractLargeArray<?>> refqueue = new ReferenceQueue<AbstractLargeArray<?>>();
	private static List<SoftReference<AbstractLargeArray<?>>> instances = new ArrayList<SoftReference<AbstractLargeArray<?>>>();
	
	static {
		Thread t = new Thread(
				new Runnable() {
					public void run() {
						while(true) {
							try {
								// Blocks until the collector clears a registered reference, then
								// drops it from the list under the same lock the hook uses.
								SoftReference<AbstractLargeArray<?>> sr = (SoftReference) refqueue.remove();
								synchronized(instances) {
									instances.remove(sr);
								}
							} catch(InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				},
				"AbstractLargeArray Reference Queue"
		);
		t.setPriority(Thread.NORM_PRIORITY-1);
		t.setDaemon(true);
		t.start();
		
		Runtime.getRuntime().addShutdownHook(
				new Thread(
						new Runnable() {
							public void run() {
								synchronized(instances) {
									// Holding the list lock keeps the cleanup thread from changing
									// the list during this walk.
									for(SoftReference<AbstractLargeArray<?>> sr : instances) {
										AbstractLargeArray<?> ltda = sr.get();
										if(ltda != null) {
											try {
												ltda.finalize();
											} catch(Throwable e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
				)
		);
	}
	
	protected void init() {
		synchronized(instances) {
			instances.add(new SoftReference(this, refqueue));
		}
	}
	
	protected interface Page<T> {
		T get(long index);
		void set(long index, T d) throws IOException;
		int getPageNumber();
		void lock();
		void unlock() throws IOException;
		void write(long idx) throws IOException;
		void write() throws IOException;
		void read() throws IOException;
	}
}

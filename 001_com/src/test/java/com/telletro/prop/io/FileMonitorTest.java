/*
 * Checks that FileMonitor reports each change of a watched file's modification time to its
 * listeners, even when an earlier listener throws, and reports nothing while the file is only
 * missing. The monitor's threads, named "FileMonitor", are found by comparing thread sets taken
 * before and after construction, so that finally can interrupt and join them.
 */
package com.telletro.prop.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects live threads by the name "FileMonitor".
	 */
	private static Set<Thread> monitorThreads() {
		Set<Thread> s = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("FileMonitor")) {
				s.add(t);
			}
		}
		return s;
	}

	@Test
	public void reportsEachChangeEvenPastAFailingListener() throws Exception {
		File f = tmp.newFile();
		// Fixed timestamps 5000 ms apart stay distinct even on file systems that store
		// modification times in whole seconds.
		f.setLastModified(1000000000000L);
		final BlockingQueue<File> changes = new LinkedBlockingQueue<File>();
		Set<Thread> before = monitorThreads();
		FileMonitor monitor = new FileMonitor(20);
		Set<Thread> started = monitorThreads();
		started.removeAll(before);
		try {
			monitor.addFile(f);
			// This first listener always throws, and the second must still receive each change.
			monitor.addListener(new FileListener() {
				public void fileChanged(File changedFile) {
					throw new IllegalStateException("listener failure (expected by the test)");
				}
			});
			monitor.addListener(new FileListener() {
				public void fileChanged(File changedFile) {
					changes.add(changedFile);
				}
			});
			// No change is made during these 100 ms, so nothing may be reported.
			Thread.sleep(100);
			assertTrue(changes.isEmpty());
			f.setLastModified(1000000005000L);
			assertEquals(f, changes.poll(10, TimeUnit.SECONDS));
			f.setLastModified(1000000010000L);
			assertEquals(f, changes.poll(10, TimeUnit.SECONDS));
			assertTrue(f.delete()); // briefly absent while rewritten: not a change
			Thread.sleep(100);
			assertTrue(changes.isEmpty());
			// Recreating the file with a new time must count as a change.
			assertTrue(f.createNewFile() && f.setLastModified(1000000015000L));
			assertEquals(f, changes.poll(10, TimeUnit.SECONDS));
		} finally {
			for (Thread t : started) {
				t.interrupt();
				t.join(5000);
			}
		}
	}
}

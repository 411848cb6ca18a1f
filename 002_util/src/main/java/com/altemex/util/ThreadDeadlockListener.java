/*
 * Callback contract for reporting a deadlock between two threads, described by their ThreadInfo.
 */
package com.altemex.util;

import java.lang.management.ThreadInfo;

public interface ThreadDeadlockListener {
	
	void deadlock();
	
	long threadId();
	
	void threadInfo(ThreadInfo t1, ThreadInfo t2);
}

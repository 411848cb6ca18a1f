/*
 * Lock contract that adds hold queries plus the owning thread's name and stack trace.
 */
package com.altemex.util.rmi;

import java.util.concurrent.locks.Lock;

public interface ReentrantLock extends Lock
{
	int getHoldCount();
	boolean isHeldByCurrentThread();

	String getOwnerName();
	StackTraceElement[] getOwnerStackTrace();
}

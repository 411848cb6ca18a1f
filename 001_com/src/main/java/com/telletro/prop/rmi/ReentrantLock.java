/*
 * Lock adding hold counts and the owning thread's name and stack trace.
 */
package com.telletro.prop.rmi;

import java.util.concurrent.locks.Lock;

public interface ReentrantLock extends Lock {

	public int getHoldCount();
	public boolean isHeldByCurrentThread();
	public String getOwnerName();
	public StackTraceElement[] getOwnerStackTrace();
	
}

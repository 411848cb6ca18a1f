/*
 * Exposes the JDK lock's protected getOwner through name and stack-trace accessors; both return
 * null while no thread holds the lock.
 */
package com.altemex.util.rmi;

public class ReentrantLockImpl extends java.util.concurrent.locks.ReentrantLock implements ReentrantLock
{

	public ReentrantLockImpl(boolean fair)
	{
		super(fair);
	}
	@Override
	public String getOwnerName()
	{
		Thread t = getOwner();
		return t == null ? null : t.getName();
	}
	@Override
	public StackTraceElement[] getOwnerStackTrace()
	{
		Thread t = getOwner();
		return t == null ? null : t.getStackTrace();
	}

}

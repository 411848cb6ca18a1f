/*
 * Builds on the JDK ReentrantLock, whose public methods already supply getHoldCount and
 * isHeldByCurrentThread.
 */
package com.telletro.prop.rmi;

public class ReentrantLockImpl extends java.util.concurrent.locks.ReentrantLock implements ReentrantLock {

	
	public ReentrantLockImpl(boolean fair) {
		super(fair);
	}

	@Override
	public String getOwnerName() {
		// getOwner is a momentary snapshot; both getters return null while the lock is unheld.
		Thread owner = getOwner();
		return (owner == null) ? null : owner.getName();
	}
	
	@Override
	public StackTraceElement[] getOwnerStackTrace() {
		Thread owner = getOwner();
		return (owner == null) ? null : owner.getStackTrace();
	}
}

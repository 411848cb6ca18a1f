/*
 * Gives threads a cooperative stop flag: pleaseStop only sets it, and code running on the thread
 * polls stopRequested or the static currentThreadStopRequested and decides itself when to exit.
 */
package com.altemex.util;

public class PoliteThread extends Thread {
	
	private boolean stop;
	
	public PoliteThread() {
		super();
	}
	
	public PoliteThread(final Runnable r) {
		super(r);
	}
	
	public PoliteThread(final String name) {
		super(name);
	}
	
	public PoliteThread(final Runnable r, final String name) {
		super(r, name);
	}
	
	
	
	protected boolean stopRequested() {
		return stop;
	}
	
	public void pleaseStop() {
		stop = true;
	}
	
	public static boolean pleaseStop(final long id) {
		// Twice the active count leaves room for threads started after the estimate; enumerate
		// copies no more than the array's length and returns how many it wrote.
		final Thread[] tarray = new Thread[Thread.activeCount() * 2];
		final int tCount = Thread.enumerate(tarray);
		for (int i=0; i<tCount; i++) {
			if (tarray[i].getId() == id && tarray[i] instanceof PoliteThread) {
				PoliteThread pt = (PoliteThread) tarray[i];
				pt.pleaseStop();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false on ordinary threads, so any code can poll it.
	 */
	public static boolean currentThreadStopRequested() {
		if (Thread.currentThread() instanceof PoliteThread) {
			return ((PoliteThread) Thread.currentThread()).stopRequested();
			
		} else {
			return false;
		}
	}
}

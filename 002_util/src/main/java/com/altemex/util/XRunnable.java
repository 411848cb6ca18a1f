/*
 * Runs a wrapped Runnable once, recording any Throwable it throws and waking threads that wait in
 * waitForTask until it finishes or a timeout passes.
 */
package com.altemex.util;

/**
 * A Runnable wrapper that allows watching the completion of the operation
 * @see Runnable
 *
 */
public class XRunnable implements Runnable {
	private boolean done = false;
	
	private Runnable r;
	private Throwable t;
	
	public XRunnable(Runnable r) {
		this.r = r;
	}

	public void run() {
		synchronized(this) {
			if(done)
				throw new RuntimeException("XRunnable Already Executed");
		}
		try {
			r.run();
		} catch(Throwable t) {
			
			this.t = t;
		} finally {
			synchronized(this) {
				done = true;
				notifyAll();
			}
		}
	}

	public boolean waitForTask(long timeout) {
		long maxWaitTime = System.currentTimeMillis() + timeout;
		
		synchronized(this) {
			// A timeout of 0 waits without limit; an interrupt is stored as the throwable and the
			// wait resumes.
			while(!done && (timeout == 0 || System.currentTimeMillis() < maxWaitTime)) {
				try {
					wait(timeout == 0 ? 0 : maxWaitTime - System.currentTimeMillis());
				} catch(InterruptedException e) {
					t = e;
				}
			}
			return done;
		}
	}
	
	public Throwable getThrowable() {
		return t;
	}
	
	public void throwUp() {
		if(getThrowable() != null) {
			throw new RuntimeException(getThrowable());
		}
	}
}

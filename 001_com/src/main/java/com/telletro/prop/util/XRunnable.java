/*
 * Wraps a Runnable so other threads can wait for it to finish and then read any Throwable it
 * threw. run sets done and calls notifyAll in a finally block, which wakes waitForTask whether the
 * task succeeded or failed. getThrowable and throwUp report the stored failure afterwards.
 */
package com.telletro.prop.util;

public class XRunnable implements Runnable {

    private boolean done = false;
    private Runnable r;
    private Throwable t;

    public XRunnable(Runnable r)
    {
	this.r = r;
    }

    public void run()
    {
	synchronized (this)
	{
	    // done is set only after the wrapped task finishes, so this rejects a call made after
	    // completion.
	    if (done)
	    {
		throw new RuntimeException("XRunnable Already Executed");
	    }
	}

	try
	{
	    r.run();
	}
	catch (Throwable t)
	{
	    // Any Throwable, Errors included, is stored instead of propagated, so run returns
	    // normally.
	    this.t = t;
	}
	finally
	{
	    synchronized (this)
	    {
		done = true;
		notifyAll();
	    }
	}
    }

    /**
     * wait for the runnable to complete
     * 
     * @param timeoutMS how long to wait in milliseconds
     * @return true if the runnable completed
     */
    public boolean waitForTask(long timeoutMS)
    {
	long maxWaitTime = System.currentTimeMillis() + timeoutMS;
	boolean completed;

	synchronized (this)
	{
	    // A timeout of 0 waits without limit. Otherwise the deadline is checked again after each
	    // wake, because wait can return early.
	    while (!done && (timeoutMS == 0 || System.currentTimeMillis() < maxWaitTime))
	    {
		try
		{
		    // The remaining time is recomputed on each pass: with 1000 ms given and 300 ms gone,
		    // it waits 700.
		    this.wait(timeoutMS == 0 ? 0 : (maxWaitTime - System.currentTimeMillis()));
		}
		catch (InterruptedException ie)
		{
		    // An interrupt is recorded as the throwable and the wait goes on.
		    t = ie;
		}
	    }
	    completed = done;
	}

	return completed;
    }

    public Throwable getThrowable()
    {
	return t;
    }

    public void throwUp()
    {
	if (getThrowable() != null)
	{
	    // The stored throwable becomes the cause of an unchecked exception.
	    throw new RuntimeException(getThrowable());
	}
    }

}

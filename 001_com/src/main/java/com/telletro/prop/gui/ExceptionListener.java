package com.telletro.prop.gui;

/**
 * Called with the thread and throwable when a thread winds up with an uncaught
 * exception.    Internally, <code>ExceptionAnnouncer</code> uses this interface.
 */
public interface ExceptionListener {
    /**
     * ExceptionBroadcastThreadGroup calls this on the failing thread itself.
     */
    public void handleException(Thread t,Throwable e);
}

/*
 * Handles an uncaught throwable without any window. An Error goes only to the listener's error
 * method; anything else triggers exceptionHappened and then exitAfterException, and an exception
 * from the latter is printed, not rethrown. The listener is static and shared by every instance.
 * It starts as a default that only prints to System.err, and setListener rejects null.
 */
package com.telletro.prop.gui;

/**
 * A throwable handler without GUI that reports to the registered listener
 * and asks it to exit after the exception.
 */
public class HeadlessExceptionAnnouncer implements ExceptionListener {
	private static ExceptionAnnouncerListener listener=new ExceptionAnnouncerListener() {
		public void continueAfterException() {System.err.println("Default ExceptionAnnouncerListener continue");}
		public void error(Error e) {System.err.println("Default ExceptionAnnouncerListener error");	}
		public void exceptionHappened() {System.err.println("Default ExceptionAnnouncerListener exceptionHappened");}
		public void exitAfterException() {System.err.println("Default ExceptionAnnouncerListener exitAfterException");}
	};
	
	public HeadlessExceptionAnnouncer() {
		super();
	}

	public void handleException(Thread t,Throwable e) {
		// An Error returns right after error(), so exitAfterException is not called for it.
		if (listener!=null&&e instanceof Error) {
			listener.error((Error)e);
			return;
		} if (listener!=null)
			listener.exceptionHappened();
		else
			System.err.println("No listener for ExceptionAnnouncer.");
		if (listener==null)
			System.err.println("Exitting after exception with no ExceptionListenerAnnouncerListener...");
		else try {
			listener.exitAfterException();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public static void setListener(ExceptionAnnouncerListener listener) {
		if (listener==null)
			throw new RuntimeException("Not setting listener to null");
		HeadlessExceptionAnnouncer.listener=listener;
	}
}

/*
 * Handles exceptions without any window, on the calling thread. Errors go only to the listener's
 * error callback. Any other throwable is reported through exceptionHappened and then, straight
 * away, through exitAfterException. The listener starts as a default that prints to System.err and
 * can be replaced but not set to null.
 */
package com.altemex.util.gui;

public class HeadlessExceptionAnnouncer implements ExceptionListener {
	private static ExceptionAnnouncerListener listener = new ExceptionAnnouncerListener() {
		public void continueAfterException() {
			System.err
					.println("Default ExceptionAnnouncerListener continue");
		}
		public void error(Error e) {
			System.err
			.println("Default ExceptionAnnouncerListener error");			
		}
		public void exceptionHappened() {
			System.err
					.println("Default ExceptionAnnouncerListener exceptionHappened");
		}
		public void exitAfterException() {
			System.err
					.println("Default ExceptionAnnouncerListener exitAfterException");
		}
	};

	@Override
	public void handleException(final Thread t, final Throwable e) {
		if (listener != null && e instanceof Error){
			listener.error((Error)e);
			return;
		}
		
		if (listener != null)
			listener.exceptionHappened();
		else
			System.err.println("No listener for ExceptionAnnouncer.");
		
		if (listener == null) {
			System.err
					.println("Exitting after exception with no ExceptionListenerAnnouncerListener...");
		} else
			try {
				listener.exitAfterException();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	public static void setListener(ExceptionAnnouncerListener listener) {
		if (listener == null)
			throw new RuntimeException("Not setting listener to null");
		HeadlessExceptionAnnouncer.listener = listener;
	}
}

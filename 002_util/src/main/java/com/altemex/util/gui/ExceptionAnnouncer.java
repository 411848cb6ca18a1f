/*
 * Shows uncaught exceptions in a modal dialog, one at a time, and passes the outcome to a
 * replaceable static listener. All state is static. showException holds the class lock and waits
 * while an earlier dialog is unanswered. It then sets the pending flag, prints the cause chain to
 * System.err and posts the dialog to the event thread. Continue clears the flag and wakes the
 * waiters, while Errors skip the dialog and go to the listener's error callback.
 */
package com.altemex.util.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ExceptionAnnouncer extends JFrame implements ExceptionListener {
	private static Frame modalWithRespectTo = null;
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
	/**
	 * True while a dialog is open and unanswered; guarded by the class lock and cleared only by
	 * continueAfterException.
	 */
	private static boolean unprocedError = false;

	/**
	 * Unlike continueAfterException, this leaves the pending flag set, so later calls to
	 * showException keep waiting.
	 */
	public static void exitAfterException() {
		if (listener == null) {
			System.err
					.println("Exitting after exception with no ExceptionListenerAnnouncerListener...");
		} else
			try {
				listener.exitAfterException();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public static void continueAfterException() {
		if (listener == null){
			System.err.println("Continuing after Exception with no ExceptionAnnouncer");
		} else
			listener.continueAfterException();
		// Same lock as the static synchronized showException, so notifying here lets the next
		// queued exception go ahead.
		synchronized(ExceptionAnnouncer.class){				
			unprocedError = false;
			ExceptionAnnouncer.class.notifyAll();
		}
	}		

	private static void printStackTrace(PrintStream s, Throwable t) {
		// PrintStream synchronizes on itself, so holding its lock keeps this throwable's lines
		// together against other writers that take the same lock.
		synchronized (s) {
			s.println(t);
			StackTraceElement[] trace = t.getStackTrace();
			for (int i = 0; i < trace.length; i++)
				s.println("\tat " + trace[i]);
		}
	}

	public static synchronized void showException(Thread t, Throwable e){
		if (listener != null && e instanceof Error){
			listener.error((Error)e);
			return;
		}
		// wait releases the class lock, so continueAfterException can take it, clear the flag and
		// notify.
		while (unprocedError) {
			try {
				ExceptionAnnouncer.class.wait();
			} catch (InterruptedException ie){
				ie.printStackTrace();
			}
		}
		if (listener != null)
			listener.exceptionHappened();
		else
			System.err.println("No listener for ExceptionAnnouncer.");
		
		unprocedError = true;
		final ExceptionDialog dialog = new ExceptionDialog(modalWithRespectTo,
				true, "Exception in \"" + t.getName() + "\"", e,	
				exitActionListener, continueActionListener);
		System.err.println("Thread \"" + t.getName() + "\"");
		Throwable throwable = e;
		// Prints the throwable and then each cause in turn: for A caused by B, A's trace comes
		// first, then B's.
		while (throwable != null){
			printStackTrace(System.err, throwable);
			throwable = throwable.getCause();
		}
		// Only showing the dialog is deferred to the event thread; this method returns without
		// waiting for the user.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});


	}
	private static final ActionListener continueActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			continueAfterException();
		}
	};
	private static final ActionListener exitActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			exitAfterException();
		}
	};

	@Override
	public void handleException(final Thread t, final Throwable e) {
		// A caller off the event thread may block in showException until the earlier dialog is
		// answered. On the event thread that wait would stop the dialog from ever being answered,
		// so a new thread is used instead.
		if (!SwingUtilities.isEventDispatchThread()) {
			showException(t,e);
			return;
		}
		new Thread(new Runnable(){
			public void run(){
				showException(t, e);
			}
		}).start();
	}


	public void	handle(final Throwable e) {
		System.err.println("AWT Thread Exception (handle)...");
		e.printStackTrace();
		Throwable last = e;
		Throwable next = e;
		// Walks to the deepest cause: for A caused by B caused by C, last ends at C, and C's trace
		// is printed as well.
		while ((next = last.getCause()) != null)
			last = next;
		if (last != e)
			last.printStackTrace();
		final Thread t = Thread.currentThread();
		// showException may block waiting for a previous dialog,
		// so run it on its own thread and return immediately.
		new Thread(new Runnable(){
			public void run(){
				showException(t, e);
			}
		}).start();

	}

	public static void setParent(Frame parent) {
		ExceptionAnnouncer.modalWithRespectTo = parent;
	}

	public static void setListener(ExceptionAnnouncerListener listener) {
		if (listener == null)
			throw new RuntimeException("Not setting listener to null");
		ExceptionAnnouncer.listener = listener;
	}
}

package com.telletro.prop.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A throwable (caught and uncaught) handler that forces calling class
 * to decide whether to continue or exit JVM, similar to a BSOD.
 */
public class ExceptionAnnouncer extends JFrame implements ExceptionListener {
	/**
	 * When null, the dialog has no owner frame.
	 */
	private static Frame modalWithRespectTo=null;
	/**
	 * The default only prints, so until setListener() is called neither button exits the JVM.
	 */
	private static ExceptionAnnouncerListener listener=new ExceptionAnnouncerListener() {
		public void continueAfterException() {System.err.println("Default ExceptionAnnouncerListener continue");}
		public void error(Error e) {System.err.println("Default ExceptionAnnouncerListener error");	}
		public void exceptionHappened() {System.err.println("Default ExceptionAnnouncerListener exceptionHappened");}
		public void exitAfterException() {System.err.println("Default ExceptionAnnouncerListener exitAfterException");}
	};
	/**
	 * True while a dialog awaits a choice. It is guarded by the class monitor.
	 */
	private static boolean unprocedError=false;
	
	public static void exitAfterException() {
		if (listener==null)
			System.err.println("Exitting after exception with no ExceptionListenerAnnouncerListener...");
		else try {
			listener.exitAfterException();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void continueAfterException() {
		if (listener==null)
			System.err.println("Continuing after Exception with no ExceptionAnnouncer");
		else 
			listener.continueAfterException();
		// Clearing the flag and notifying wakes the next showException() caller waiting for its
		// turn.
		synchronized(ExceptionAnnouncer.class) {
			unprocedError=false;
			ExceptionAnnouncer.class.notifyAll();
		}
	}
	
	/**
	 * Prints a throwable and its stack trace on the PrintStream
	 * @param s
	 * @param t
	 */
	private static void printStackTrace(PrintStream s,Throwable t) {
// synch: no output should be comingling
		synchronized(s) {
			s.println(t);
			StackTraceElement[] trace=t.getStackTrace();
			for (int i=0;i<trace.length;i++) {
				s.println("\tat "+trace[i]);
			}
		}
	}

	/**
	 * The class lock makes dialogs appear one at a time. wait() releases that lock until Continue
	 * is pressed. Exit does not clear the flag, so later callers keep waiting.
	 */
	public static synchronized void showException(Thread t,Throwable e) {
		// Errors go only to the listener: no dialog is shown and the flag is not set.
		if (listener!=null&&e instanceof Error) {
			listener.error((Error)e);
			return;
		} while (unprocedError) try {
			ExceptionAnnouncer.class.wait();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (listener!=null)
			listener.exceptionHappened();
		else
			System.err.println("No listener for ExceptionAnnouncer.");
		// now show the info
		unprocedError=true;
		final ExceptionDialog ed=new ExceptionDialog(modalWithRespectTo,true,"Exception in \""+t.getName()+"\"",e,exitActionListener,continueActionListener);
		System.err.println("Thread \""+t.getName()+"\"");
		Throwable th=e;
		// Prints the whole cause chain, outermost first.
		while (th!=null) {
			printStackTrace(System.err,th);
			th=th.getCause();
		} SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ed.setVisible(true);
			}			
		});
	}
	
	private static final ActionListener continueActionListener=new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			continueAfterException();
		}
	};

	private static final ActionListener exitActionListener=new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			exitAfterException();
		}
	};
	
	public ExceptionAnnouncer() {
		super();
	}

	/**
	Called when a thread winds up with an uncaught exception. Pops up a modal
	dialog that forces the user to quit or continue -- the choice is passed on
	to the registered <code>ExceptionAnnouncerListener</code>
	*/
	public void handleException(Thread t,Throwable e) {
		showException(t,e);
	}

	/**
	 * Hands off to a new thread because showException() may wait on the class monitor, which would
	 * freeze the event thread.
	 */
	public void handle(final Throwable e) {
		System.err.println("AWT Thread Exception (handle)...");
		e.printStackTrace();
		Throwable th=e;
		// Walks to the innermost cause; it is printed again only if it differs from e.
		while (th.getCause()!=null) {
			th=th.getCause();
		} // innermost exception
		if (th!=e)
			th.printStackTrace();
		final Thread t=Thread.currentThread();
		new Thread(
			new Runnable() {
				public void run() {
					showException(t,e);
				}
			}
		).start();
	}
	
	
	public static void setParent(Frame parent) {
		modalWithRespectTo=parent;	
	}
	/**
	 * Together with the non-null default, this keeps listener from ever being null.
	 */
	public static void setListener(ExceptionAnnouncerListener listener) {
		if (listener==null)
			throw new RuntimeException("Not setting listener to null");
		ExceptionAnnouncer.listener=listener;
	}
}

/*
 * Starts an Application whose class is named by a system property. launch picks its constructor,
 * then, on a thread in an exception-broadcasting thread group, builds the application, optionally
 * opens a logging console, shows any main frame when not headless, and calls startProgram.
 * Uncaught exceptions in that group go to an announcer whose callbacks here suspend, resume or end
 * the application. Closing a window, exitApplication and maybeEndProgram all reach one exit
 * routine. That routine ends and disposes the application and console on its own thread, then
 * exits the JVM unless sysExit was cleared. The application and console fields are set on the
 * launch thread and read by these callbacks.
 */
package com.altemex.util;

import com.altemex.util.gui.Console;
import com.altemex.util.gui.ExceptionAnnouncer;
import com.altemex.util.gui.ExceptionAnnouncerListener;
import com.altemex.util.gui.ExceptionBroadcastThreadGroup;
import com.altemex.util.gui.HeadlessExceptionAnnouncer;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ApplicationLauncher {
		
	private final boolean headless;
	private Console console;
	private Application application;
	/**
	 * Cleared only while maybeEndProgram runs, so that a confirmed shutdown ends the application
	 * without calling System.exit.
	 */
	private boolean sysExit = true;
	private final ExceptionBroadcastThreadGroup eltg = new ExceptionBroadcastThreadGroup("MainThreadGroup");
	
	public ThreadGroup getThreadGroup()
	{
		return eltg;
	}
	
	private final ExceptionAnnouncerListener exceptionAnnouncerListener = new ExceptionAnnouncerListener() {

		public void exceptionHappened() {
			System.err.println("Suspending after error");
			if (application!=null) application.suspendProgram();
		}

		public void continueAfterException() {
			System.err.println("resuming after error cancelled");
			if (application!=null) application.resumeProgram();
		}

		public void exitAfterException() {
			// Read once here because maybeEndProgram sets sysExit back to true as soon as this
			// method returns, possibly before the worker reaches its finally block.
			final boolean exitVm = sysExit;
			Thread t = new Thread(new Runnable()
			{
				public void run() {
					try {
						if (application!=null) application.endProgram();
					} catch (Throwable t) {
						t.printStackTrace();
					}
					try {
						// The application is disposed only when it has a main frame; the console
						// is detached before it is disposed.
						if (application.getMainFrame()!=null) application.dispose();
						if (console!=null) {console.detach(); console.dispose();}
					} catch (Throwable t) {
						t.printStackTrace();
						// The second trace prints the innermost cause by itself.
						while (t.getCause()!=null)
						{
							t=t.getCause();
						}
						t.printStackTrace();
					}
					finally
					{
						if (exitVm)
						{
							System.err.println("ApplicationLauncher calls System.exit(0)");
							Thread.dumpStack();
							System.exit(0);
						}
					}
				}
			},"End Program");
			
			t.start();
			try {
				// Waits at most 5000 ms; if the worker takes longer, this returns while the worker
				// keeps running and may still exit the JVM.
				t.join(5000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			
		}

		// The console is torn down first, then the application is ended and disposed; unlike
		// exitAfterException, the JVM is not exited here.
		public void error(Error e) {
			if (console!=null) {console.detach(); console.dispose();}
			e.printStackTrace();
			if (application!=null) {try {
				application.endProgram();
				application.dispose();
			} catch (Exception e1) {e1.printStackTrace();}}
		}

	};
	
	public boolean isHeadless()
	{
		return headless;
	}
	
	public ApplicationLauncher()
	{
		headless = GraphicsEnvironment.isHeadless();
		
		// The listener is registered through a static method on ExceptionAnnouncer, not on the
		// announcer instance just added.
		eltg.addExceptionListener(isHeadless() ? new HeadlessExceptionAnnouncer() : new ExceptionAnnouncer());
		ExceptionAnnouncer.setListener(exceptionAnnouncerListener);
	}
	
	private WindowListener windowListener = new WindowAdapter() {

		@Override
		public void windowClosing(WindowEvent e) {
			exceptionAnnouncerListener.exitAfterException();
		}

	};

	
	public WindowListener getExitListener()
	{
		return windowListener;
	}
	
	public void exitApplication()
	{
		exceptionAnnouncerListener.exitAfterException();
	}
	
	public void toggleConsole()
	{
		if (console!=null)
		{
			console.setVisible(!console.isVisible());
		}
	}
	public boolean maybeEndProgram(String reason)
	{		
		// When not headless, the dialog's parent is the main frame or else the console; any answer
		// but Yes returns false. When headless, or after Yes, the application ends without a JVM
		// exit and true is returned. application must already be set.
		if (!headless && JOptionPane.showConfirmDialog((application.getMainFrame()==null ? console : application.getMainFrame()),reason, "Shutdown", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION) {sysExit=true; return false;}
		sysExit = false;
		exitApplication();
		sysExit = true;
		return true;
	}
	public static void main(String[] args) throws SecurityException, ClassNotFoundException, NoSuchMethodException
	{
		new ApplicationLauncher().launch(System.getProperty("com.altemex.util.application.impl"), args);
	}
	
	public void launch(String applicationName, final String[] args) throws SecurityException, NoSuchMethodException, ClassNotFoundException
	{
		// Sends exceptions thrown on the AWT event thread to ExceptionAnnouncer through the
		// sun.awt.exception.handler hook.
		System.setProperty("sun.awt.exception.handler", "com.altemex.util.gui.ExceptionAnnouncer");
		
		boolean _noconsole = false;
		for (String arg : args)
		{
			if ("noconsole".equals(arg)) {_noconsole=true;}
		}
		// A "noconsole" argument anywhere disables the console, and headless mode always disables
		// it.
		if (isHeadless() && !_noconsole)
		{
			System.out.println("Running headless implies no graphical console will be attached.");
			_noconsole = true;
		}
		final boolean noconsole = _noconsole;
		
		if (applicationName == null)
		{
			throw new IllegalArgumentException("Please specify system property com.altemex.util.application.impl");
		}
		Class applicationClass = Class.forName(applicationName);
		if (!Application.class.isAssignableFrom(applicationClass)) {throw new IllegalArgumentException("The specified class (" + applicationClass.getName() + ") is not an instance of Application.");}
		Constructor argsCon = null;
		try {
			argsCon = ((Constructor)applicationClass.getConstructor(String[].class));
		} catch (Exception e) {argsCon = null;}
		Constructor noargsCon = null; 
		try {
			noargsCon = ((Constructor)applicationClass.getConstructor());
		} catch (Exception e) {noargsCon = null;}
		// A public String[] constructor is preferred over the public no-argument one. If neither
		// exists, c is null and construction fails on the ApplicationMain thread instead of here.
		final Constructor c = (argsCon == null ? noargsCon : argsCon);
		
		// Running inside eltg sends failures from construction and startProgram to the registered
		// announcer; launch itself returns right after start.
		Thread t = new Thread(eltg,new Runnable(){

			public void run() {
				try {
					// args is wrapped in an Object[] so newInstance passes the whole array as the
					// single argument.
					application = (Application) ((c.getParameterTypes().length==0 ? c.newInstance() : c.newInstance(new Object[]{args})));					
					if(!noconsole)
					{
						DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						Writer logOutput = null;

						String computerName = null;
						try 
						{
							// The log file is log/<timestamp>.<host>.log, opened for append. If
							// neither the host lookup nor COMPUTERNAME gives a name, computerName
							// is ".", giving "<timestamp>..log". If the file cannot be opened, the
							// console runs without a log.
							computerName = InetAddress.getLocalHost().getHostName() + ".";
						} catch (UnknownHostException uhe) {computerName = null;} 
						
						if (computerName==null)
						{
							computerName = Environment.getenv("COMPUTERNAME") == null ? "." : (Environment.getenv("COMPUTERNAME") + ".");
						}
						
						String time = sdf.format(new Date());
						try {
							new File("log" + File.separator).mkdir();
							logOutput = new BufferedWriter(new FileWriter("log" + File.separator + time + "." + computerName + "log" ,true));
						} catch (IOException ioe) {
							ioe.printStackTrace();
							logOutput = null;
						}						
						console = new Console(application.getName() + " Console",logOutput,application.getConsoleListener());					
						console.addWindowListener(windowListener);
						console.setVisible(true);
					}

					System.out.println("Application Starting...");
					
					if (!isHeadless())
					{
						// When no main frame is prepared, the console stays the parent for error
						// dialogs. Otherwise the frame takes the exit listener and is placed
						// relative to the console. The console is then hidden and loses the exit
						// listener, so closing it no longer exits.
						if (!application.prepareMainFrame(args))
						{
							ExceptionAnnouncer.setParent(console);
						}
						else
						{
							ExceptionAnnouncer.setParent(application.getMainFrame());
							application.getMainFrame().addWindowListener(windowListener);
							if (!noconsole) 
							{
								application.getMainFrame().setLocationRelativeTo(console);
								console.removeWindowListener(windowListener);
								console.setVisible(false);
							}
							application.getMainFrame().setVisible(true);
						}
					}
					
					// Runs on this thread after any frame is visible; a checked exception here is
					// rethrown as a RuntimeException and reaches the thread group's handler.
					application.startProgram(args,ApplicationLauncher.this);
					
					if (console!=null)
					{
						// The title is reset on the event thread after startProgram returns.
						SwingUtilities.invokeLater(new Runnable(){
							public void run() {
								console.setTitle(application.getName() + " Console");
							}});
					}
				} catch (Exception t1) {
					throw new RuntimeException(t1);
				}
			}},"ApplicationMain");
		t.start();
	}
}

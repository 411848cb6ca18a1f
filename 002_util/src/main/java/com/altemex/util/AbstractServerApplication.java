/*
 * Runs a server application that publishes a context object over RMI instead of showing a window.
 * startProgram either tells an already running server to shut down, or refuses to start when a
 * lock file from another instance is present. Otherwise it asks the subclass to build the context
 * and rebinds it under the subclass's RMI name. endProgram runs the subclass cleanup, then unbinds
 * that name. No main frame is prepared, so the launcher keeps the console as the parent for error
 * dialogs.
 */
package com.altemex.util;

import com.altemex.util.gui.ConsoleListener;
import com.altemex.util.rmi.RemoteInvocationHandlerImpl;

import java.io.File;
import java.rmi.Naming;
import java.rmi.Remote;

import javax.swing.JFrame;

public abstract class AbstractServerApplication<T extends ApplicationContext> implements Application 
{
	private T context;
	private Remote remoteContext;
	public ConsoleListener getConsoleListener() { return null; }
	
	public void dispose() {}
	protected abstract String getPrefix();
	public final void startProgram(String[] args, ApplicationLauncher launcher) throws Exception {
		String prefix = getPrefix();
		
		// With arguments "shutdown <rmiName>", the running server's context is looked up and told
		// to shut down, and this process starts nothing. A lone "shutdown" argument skips this
		// branch and starts a normal server.
		if (args.length > 1 && "shutdown".equals(args[0]))
		{
			String rmiName = args[1];
			ApplicationContext context = (ApplicationContext) RemoteInvocationHandlerImpl.lookup(rmiName);
			System.err.println("Shutting down server at " + rmiName);
			context.shutdownServer();
			return;
		}
		
		// The lock file path is relative to the working directory; a prefix "pnl" gives
		// ".pnl-lock". deleteOnExit removes it only when the JVM exits normally.
		File lock = new File("." + prefix + "-lock");
		if (lock.exists())
		{
			System.err.println("." + prefix + "-lock file detected.  Is another server running?  If not delete lock file ." + prefix + "-lock");
			launcher.exitApplication();
			return;
		}
		else
		{
			lock.createNewFile();
			lock.deleteOnExit();
		}
		
		// The context must exist before rebinding, because rebind publishes it under
		// getContextRmiName() with getContextClass() as its type.
		context = setupContext(args, launcher);
		
		String rmiPnlContext = getContextRmiName();
		
		System.out.println("Binding PnlContext as " + rmiPnlContext);
		remoteContext = RemoteInvocationHandlerImpl.rebind(rmiPnlContext, getContextClass(), context);
	}
	
	public final void endProgram() throws Exception
	{
		// Subclass cleanup runs first, so if it throws, the RMI name stays bound.
		myEndProgram();
		Naming.unbind(getContextRmiName());
	}
	
	protected abstract Class<T> getContextClass();
	protected abstract String getContextRmiName();
	
	protected abstract T setupContext(String[] args, ApplicationLauncher launcher) throws Exception;
		
	protected abstract void myEndProgram() throws Exception;
	
	public final boolean prepareMainFrame(String[] args) { return false; }
	public final JFrame getMainFrame() { return null; }

}

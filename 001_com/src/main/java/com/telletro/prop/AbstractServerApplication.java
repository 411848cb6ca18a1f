/*
 * Runs a headless server in one of two ways: it either asks an already running instance to shut
 * down over RMI, or it claims a lock file, builds the subclass's context and binds it for remote
 * calls. Subclasses supply the prefix, the context type, the RMI name and the setup through the
 * abstract hooks. endProgram runs their cleanup first, then unbinds the context and removes the
 * lock.
 */
package com.telletro.prop;

import com.telletro.prop.gui.ConsoleListener;
import com.telletro.prop.rmi.RemoteInvocationHandlerImpl;

import java.io.File;
import java.rmi.Naming;
import java.rmi.Remote;

import javax.swing.JFrame;

/**
 * An abstract class representing a server application.
 * <p>
 * An instance of ApplicationContext will be expected, and an RMI name to bind it under.
 * 
 */
public abstract class AbstractServerApplication<T extends ApplicationContext> implements Application {

    private T context;
    private Remote remoteContext;

    @Override
    public ConsoleListener getConsoleListener() {
        return null;
    }

    @Override
    public void dispose() {

    }

    @Override
    public final void startProgram(String[] args, ApplicationLauncher launcher) throws Exception {
        String prefix = getPrefix();
        // Both the keyword and a name are required: args {"shutdown", name} looks up the context
        // bound under name, asks it to stop and returns without touching the lock.
        if (args.length > 1 && "shutdown".equals(args[0])) {
            String rmiName = args[1];
            ApplicationContext context = (ApplicationContext)RemoteInvocationHandlerImpl.lookup(rmiName);
            System.err.println("Shutting down server at "+rmiName);
            context.shutdownServer();
            return; // invoking with "shutdown <rmiName>" shuts down that running instance.
        }
        // The lock is a file in the working directory named with a dot, the prefix and "-lock";
        // deleteOnExit removes it when the JVM ends normally.
        File lock = new File("."+prefix+"-lock");
        if(lock.exists()){
            System.err.println("."+prefix+"-lock file detected.  Is another server running?  If not delete lock file ."+prefix+"-lock");
            launcher.exitApplication();
            return;
        }
        lock.createNewFile();
        lock.deleteOnExit();
        
        context = setupContext(args,launcher);
        String rmiPnlContext = getContextRmiName();
        System.out.println("Binding PnlContext as "+rmiPnlContext);
        remoteContext = RemoteInvocationHandlerImpl.rebind(rmiPnlContext,getContextClass(),context);
    }

    protected abstract String getPrefix();

    protected abstract Class<T> getContextClass();

    protected abstract String getContextRmiName();

    protected abstract T setupContext(String[] args, ApplicationLauncher launcher) throws Exception;

    @Override
    public final void endProgram() throws Exception {
        myEndProgram();
        // Unbinding happens only when startProgram got as far as binding, so an instance refused
        // by the lock never deletes the running instance's lock.
        if(remoteContext!=null){Naming.unbind(getContextRmiName()); new File("."+getPrefix()+"-lock").delete();}
    }

    protected abstract void myEndProgram() throws Exception;


    @Override
    public final boolean prepareMainFrame(String[] args) {
        return false;
    }

    @Override
    public final JFrame getMainFrame() {
        return null;
    }

}

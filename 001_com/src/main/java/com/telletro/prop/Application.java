package com.telletro.prop;

import com.telletro.prop.gui.ConsoleListener;

import javax.swing.JFrame;

/**
 * Contract driven by ApplicationLauncher. The launcher constructs the class, calls
 * prepareMainFrame and getMainFrame when not headless, then startProgram. It calls suspend/resume
 * around exception dialogs and endProgram on exit.
 */
public interface Application {
    /**
     * The main method for an application, called by the ApplicationLauncher.
     */
    public void startProgram(String[] args,ApplicationLauncher launcher) throws Exception;

    /**
    * The exit method to end the program.
    */
    public void endProgram() throws Exception;

    /**
     * The Application should pause itself.
     */
    public void suspendProgram();
    /**
     * The Application should continue itself.
     */
    public void resumeProgram();

    /**
     * The Application should create the JFrame it uses so that it can be retrieved next.
     * 
     * @return true if a main frame was prepared.
     */
    public boolean prepareMainFrame(String[] args);
    
    /**
     * The human readable name of the application to present to the end users.
     */
    public String getName();
    /**
     * May return null; the launcher passes the value straight to the Console.
     */
    public ConsoleListener getConsoleListener();

    /**
    * Return the main JFrame to the caller so that the Console may be attached properly.
    * If this returns null the application will still start but the console will be the main entity.
    */
    public JFrame getMainFrame();

    /**
     * The launcher calls this on exit only when getMainFrame() is non-null, and after endProgram
     * when an Error is reported.
     */
    public void dispose();
}

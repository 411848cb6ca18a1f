/*
 * Contract that ApplicationLauncher drives: construction, an optional main frame, startProgram,
 * suspend and resume around reported errors, and endProgram and dispose on exit.
 */
package com.altemex.util;

import com.altemex.util.gui.ConsoleListener;

import javax.swing.JFrame;

public interface Application {
	void startProgram(String[] args, ApplicationLauncher launcher) throws Exception;
	void endProgram() throws Exception;
	void suspendProgram();
	void resumeProgram();
	boolean prepareMainFrame(String[] args);
	String getName();
	JFrame getMainFrame();
	void dispose();
	ConsoleListener getConsoleListener();
}

package com.telletro.prop.example;

import com.telletro.prop.Application;
import com.telletro.prop.ApplicationLauncher;
import com.telletro.prop.gui.ConsoleListener;
import com.telletro.prop.gui.table.test.TestXTable;

import javax.swing.JFrame;

/**
 * The example that plays the caller of the library's start: an Application whose main frame is the
 * library's own TestXTable grid, standalone, with rows that change by themselves.
 * <p>
 * Started by ApplicationLauncher (or VersionedApplicationLauncher) with the system property
 * com.telletro.prop.application.impl=com.telletro.prop.example.ExampleApplication.
 */
public class ExampleApplication implements Application {

	private JFrame mainFrame;

	public void startProgram(String[] args, ApplicationLauncher launcher) throws Exception {
		System.out.println(getName() + " started; Ctrl-S in the grid stops and starts the rows changing.");
	}

	public void endProgram() throws Exception {
		System.out.println(getName() + " ending.");
	}

	public void suspendProgram() {
	}

	public void resumeProgram() {
	}

	public boolean prepareMainFrame(String[] args) {
		try {
			// TestXTable's Type is private to it: its StandAlone frame is made through its public constructor.
			Class type = Class.forName(TestXTable.class.getName() + "$Type");
			mainFrame = (JFrame) TestXTable.class.getConstructors()[0].newInstance(Enum.valueOf(type, "StandAlone"), getName());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		mainFrame.setSize(640, 480);
		return true;
	}

	public String getName() {
		return "Example";
	}

	public ConsoleListener getConsoleListener() {
		return null;
	}

	public JFrame getMainFrame() {
		return mainFrame;
	}

	public void dispose() {
		mainFrame.dispose();
	}
}

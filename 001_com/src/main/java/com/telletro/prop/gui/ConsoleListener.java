/*
 * Receives each time-stamped line the console reader threads produce.
 */
package com.telletro.prop.gui;

public interface ConsoleListener {
	public void addLine(String line);
}

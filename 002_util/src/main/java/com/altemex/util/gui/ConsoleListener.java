/*
 * Receives each timestamped console line on that stream's reader thread.
 */
package com.altemex.util.gui;

public interface ConsoleListener {
	public void addLine(String line);
}

/*
 * Callbacks for a reported exception, an Error, and the chosen outcome.
 */
package com.altemex.util.gui;

public interface ExceptionAnnouncerListener {
	public void exceptionHappened();
	public void continueAfterException();
	public void exitAfterException();
	public void error(Error e);
}

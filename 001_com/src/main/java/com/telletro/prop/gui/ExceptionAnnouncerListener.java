/*
 * Callbacks for an exception, an Error, or the user's continue or exit choice.
 */
package com.telletro.prop.gui;

public interface ExceptionAnnouncerListener {
	public void exceptionHappened();
	public void continueAfterException();
	public void exitAfterException();
	public void error(Error error);
}

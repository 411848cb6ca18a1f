/*
 * Receives a throwable together with the thread it escaped from.
 */
package com.altemex.util.gui;

public interface ExceptionListener {
	public void handleException(Thread t, Throwable e);
}

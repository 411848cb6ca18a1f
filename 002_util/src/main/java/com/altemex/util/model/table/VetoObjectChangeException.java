package com.altemex.util.model.table;

/**
 * This exception is thrown when a requested change to an object is rejected.
 */

@SuppressWarnings("serial")
public class VetoObjectChangeException extends Exception {

	/**
	 * Constructs a <code>VetoObjectChangeException</code> with
	 * the specified detail message. The error message string <code>s</code>
	 * can later be retrieved by the  <code>{@link java.lang.Throwable#getMessage}</code>
	 * method of class <code>java.lang.Throwable</code>.
	 *
	 * @param s the detail message.
	 */

	public VetoObjectChangeException(String s) {
		// Being a checked exception, every caller that requests a change must catch or declare the
		// rejection.
		super(s);
	}
}

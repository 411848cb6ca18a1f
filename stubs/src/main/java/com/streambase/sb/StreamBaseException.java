package com.streambase.sb;

/**
 * Stand-in for the TIBCO StreamBase client's StreamBaseException.
 */
public class StreamBaseException extends Exception {

	public StreamBaseException(String message) {
		super(message);
	}

	public StreamBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.streambase.sb;

/**
 * Stand-in for the TIBCO StreamBase client's TupleException.
 */
public class TupleException extends StreamBaseException {

	public TupleException(String message) {
		super(message);
	}
}

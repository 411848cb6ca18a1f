package com.streambase.sb.client;

import com.streambase.sb.StreamBaseException;

/**
 * Stand-in for the TIBCO StreamBase client's URIException: a StreamBase URI that cannot be parsed.
 */
public class URIException extends StreamBaseException {

	public URIException(String message) {
		super(message);
	}
}

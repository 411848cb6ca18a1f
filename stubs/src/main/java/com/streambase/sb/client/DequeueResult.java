package com.streambase.sb.client;

import java.util.List;

/**
 * Stand-in for the TIBCO StreamBase client's DequeueResult: the tuples of one dequeue, each the
 * text of one line that the stand-in server sent.
 */
public class DequeueResult {

	private final List<String> tuples;

	DequeueResult(List<String> tuples) {
		this.tuples = tuples;
	}

	@Override
	public String toString() {
		return tuples.toString();
	}
}

package com.streambase.sb.client;

import com.streambase.sb.StreamBaseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TIBCO StreamBase client's StreamBaseClient: connects to a
 * {@link com.streambase.sb.StandInServer} and dequeues the tuples it sends.
 */
public class StreamBaseClient {

	private final Connection connection;

	/**
	 * Connects; when nothing listens at the URI the exception's cause is the ConnectException.
	 */
	public StreamBaseClient(StreamBaseURI uri) throws StreamBaseException {
		connection = new Connection(uri, "dequeue");
	}

	/**
	 * Blocks until the server sends tuples and returns them with any others already received.
	 * 
	 * @return the tuples, or null at the end of the stream
	 */
	public DequeueResult dequeue() throws StreamBaseException {
		String line = connection.readLine();
		if (line == null)
			return null;
		List<String> tuples = new ArrayList<String>();
		tuples.add(line);
		try {
			while (connection.in.ready() && (line = connection.in.readLine()) != null)
				tuples.add(line);
		} catch (IOException e) {
			throw new StreamBaseException("Cannot read from the server", e);
		}
		return new DequeueResult(tuples);
	}

	public void close() throws StreamBaseException {
		connection.close();
	}
}

package com.streambase.sb.client;

import com.streambase.sb.StreamBaseException;

/**
 * Stand-in for the TIBCO StreamBase client's StreamBaseAdminClient: asks a
 * {@link com.streambase.sb.StandInServer} for its connections.
 */
public class StreamBaseAdminClient {

	private final Connection connection;

	public StreamBaseAdminClient(StreamBaseURI uri) throws StreamBaseException {
		connection = new Connection(uri, "admin");
	}

	/**
	 * @return one entry a connection of the server, fields "key=value" joined by ";", among them
	 *         "peer=host:port"
	 */
	public synchronized String[] listConnections() throws StreamBaseException {
		connection.send("listConnections");
		String count = connection.readLine();
		if (count == null)
			throw new StreamBaseException("The server closed the connection");
		String[] connections = new String[Integer.parseInt(count)];
		for (int i = 0; i < connections.length; i++)
			connections[i] = connection.readLine();
		return connections;
	}

	public void close() {
		connection.close();
	}
}

package com.streambase.sb.client;

import com.streambase.sb.StreamBaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the StreamBase client stand-in: the line connection to a {@link com.streambase.sb.StandInServer}
 * that StreamBaseClient and StreamBaseAdminClient share. It says which kind it is and waits for "ok".
 */
class Connection {

	private final Socket socket;
	private final OutputStream out;
	final BufferedReader in;

	Connection(StreamBaseURI uri, String kind) throws StreamBaseException {
		try {
			socket = new Socket(uri.getHost(), uri.getPort());
			out = socket.getOutputStream();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new StreamBaseException("Cannot connect to " + uri, e);
		}
		send(kind);
		if (!"ok".equals(readLine())) {
			close();
			throw new StreamBaseException("No StreamBase server at " + uri);
		}
	}

	void send(String line) throws StreamBaseException {
		try {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new StreamBaseException("Cannot send to the server", e);
		}
	}

	/** The next line from the server, or null at end of stream. */
	String readLine() throws StreamBaseException {
		try {
			return in.readLine();
		} catch (IOException e) {
			throw new StreamBaseException("Cannot read from the server", e);
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to do with a socket that will not close
		}
	}
}

package com.ib.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Interactive Brokers TWS API's EClientSocket: connects to a peer acting as TWS
 * and turns what it sends into {@link EWrapper} calls.
 * <p>
 * Line format: on connecting the client sends its client id as one text line. The peer then sends
 * one message a line, words separated by single spaces:
 * <pre>
 * nextValidId ORDERID
 * tickPrice TICKERID FIELD PRICE CANAUTOEXECUTE
 * tickSize TICKERID FIELD SIZE
 * error ID CODE MESSAGE...        (the message is the rest of the line)
 * </pre>
 * Any other line is reported through {@link EWrapper#error(String)}. When the peer closes the
 * connection, {@link EWrapper#connectionClosed()} is called.
 */
public class EClientSocket {

	private final EWrapper wrapper;

	public EClientSocket(EWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public EWrapper wrapper() {
		return wrapper;
	}

	/**
	 * Opens a socket to host:port and connects over it; a failure goes to the wrapper's error.
	 */
	public synchronized void eConnect(String host, int port, int clientId) {
		try {
			eConnect(new Socket(host, port), clientId);
		} catch (IOException e) {
			wrapper.error(-1, 502, "Couldn't connect to TWS: " + e.getMessage());
		}
	}

	/**
	 * Sends the client id over the socket and starts the thread that reads the peer's messages.
	 */
	public synchronized void eConnect(final Socket socket, int clientId) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((clientId + "\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		Thread reader = new Thread("EReader") {
			@Override
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null)
						dispatch(line);
				} catch (IOException e) {
					wrapper.error(e);
				}
				try {
					socket.close();
				} catch (IOException e) {
					wrapper.error(e);
				}
				wrapper.connectionClosed();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void dispatch(String line) {
		String[] m = line.split(" ");
		switch (m[0]) {
		case "nextValidId":
			wrapper.nextValidId(Integer.parseInt(m[1]));
			break;
		case "tickPrice":
			wrapper.tickPrice(Integer.parseInt(m[1]), Integer.parseInt(m[2]), Double.parseDouble(m[3]), Integer.parseInt(m[4]));
			break;
		case "tickSize":
			wrapper.tickSize(Integer.parseInt(m[1]), Integer.parseInt(m[2]), Integer.parseInt(m[3]));
			break;
		case "error":
			wrapper.error(Integer.parseInt(m[1]), Integer.parseInt(m[2]), line.split(" ", 4)[3]);
			break;
		default:
			wrapper.error("Unknown message: " + line);
		}
	}
}

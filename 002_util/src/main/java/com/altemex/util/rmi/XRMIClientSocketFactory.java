/*
 * RMI client socket factory that opens a plain TCP socket to the host and port and sets
 * SO_REUSEADDR; it is Serializable so RMI can ship it.
 */
package com.altemex.util.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class XRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {
	public Socket createSocket(final String host, final int port) throws IOException {
		final Socket s = new Socket(host, port);
		s.setReuseAddress(true);
		return s;
	}
}

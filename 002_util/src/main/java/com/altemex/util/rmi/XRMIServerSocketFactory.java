/*
 * RMI server socket factory that binds a plain ServerSocket on the requested port and then sets
 * SO_REUSEADDR; it is Serializable so RMI can ship it.
 */
package com.altemex.util.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class XRMIServerSocketFactory implements RMIServerSocketFactory, Serializable {
	public ServerSocket createServerSocket(final int port) throws IOException {
		final ServerSocket s = new ServerSocket(port);
		s.setReuseAddress(true);
		return s;
	}
}

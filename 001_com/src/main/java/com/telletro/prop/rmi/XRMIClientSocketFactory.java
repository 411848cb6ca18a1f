/*
 * Makes the client sockets RMI connects with, each with address reuse on; it is Serializable so it
 * can travel inside remote stubs.
 */
package com.telletro.prop.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

/**
 * RMI socket factory that allows port reuse.
 *
 */
public class XRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {

    /* (non-Javadoc)
     * @see java.rmi.server.RMIClientSocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        final Socket s = new Socket(host, port);
        // Set only after the constructor has already connected.
        s.setReuseAddress(true);
        return s;
    }

}

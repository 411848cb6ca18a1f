package com.telletro.prop.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/**
 * RMI socket factor allowing reuse of ports
 *
 */
public class XRMIServerSocketFactory implements RMIServerSocketFactory, Serializable {

    /* (non-Javadoc)
     * @see java.rmi.server.RMIServerSocketFactory#createServerSocket(int)
     */
    @Override
    public ServerSocket createServerSocket(final int port) throws IOException {
        final ServerSocket s = new ServerSocket(port);
        s.setReuseAddress(true);
        return s;
    }

}

/*
 * Makes RMI listening sockets with address reuse on, so a restarted server can rebind a port still
 * held in TIME_WAIT.
 */
package com.telletro.prop.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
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
        // Created unbound, because the reuse flag must be set before bind to take effect on this
        // port.
        final ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        return s;
    }

}

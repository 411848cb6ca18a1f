package com.telletro.prop;

/**
 * Allows control of an application instance.
 *
 */
public interface ApplicationContext {
    /**
     * Reached through an RMI lookup when a server is started as "shutdown <rmiName>".
     */
    void shutdownServer();

}

/*
 * Exposes the transport beneath a connection: local and remote addresses, a parameter string and
 * connection data. It also offers hooks called before writing or replying, and removal from the
 * ORB's cache.
 */
package com.ibm.CORBA.transport;

import java.io.IOException;

/**
 * The transport under a connection.
 */
public interface TransportConnection {
    Object getConnectionData();

    String getConnectionParameterString();

    String getLocalHost();

    int getLocalPort();

    String getRemoteHost();

    int getRemotePort();

    void preReply();

    void preWrite(boolean responseExpected) throws IOException;

    /**
     * Closes the transport and drops its connection from the ORB's cache.
     */
    void removeConnection();
}

/*
 * Declares what the connection pool and transport need from a connection. This covers use
 * counting, claiming it for a request, its free list and remove token, and staleness ordering. It
 * also covers the socket and local address, stream setup, abort and clean-up.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.TransportConnection;

import java.net.Socket;
import java.util.Collection;

/**
 * A connection as the ORB's connection pool and transport see it.
 */
public interface ORBConnection {
    void abortConnection();

    boolean checkAndGrab();

    void cleanUp() throws Exception;

    long considerForCurrentThread();

    int decrementUseCount();

    void doReaderWorkOnce() throws Exception;

    String getConnectionParameterString();

    Collection getFreeList();

    String getLocalHost();

    int getLocalPort();

    Object getRemoveToken();

    Socket getSocket();

    int getUsage();

    int incrementUseCount();

    boolean isBusy();

    boolean isMoreStaleThan(ORBConnection other);

    boolean isServer();

    void setFreeList(Collection freeList);

    void setRemoveToken(Object token);

    void setStreams(java.io.InputStream in, java.io.OutputStream out, TransportConnection transport);
}

/*
 * Listens for GIOP connections on a configured host and port and hands each accepted socket to a
 * new server-side Connection through SocketTransportConnection. start binds once and runs a daemon
 * acceptor thread. The connections set is shared by that thread, the removal callback given to
 * attach, and shutdown. shutdown closes the listening socket first, which ends the accept loop,
 * then closes every connection still tracked. Requests arriving on those connections go to the
 * ORB, which getRequestHandler returns.
 */
package com.ibm.rmi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.SocketTransportConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Server side of GIOP: the listener and the connections it accepts.
 */
public class ServerGIOP {
    private static final String CLASS = ServerGIOP.class.getName();

    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * A concurrent set because the acceptor thread adds to it, the close callback removes from it
     * and shutdown iterates it, all on different threads.
     */
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    /**
     * Non-null only while listening; start and shutdown both test and change it under the object
     * lock, so a second start is a no-op until shutdown clears it.
     */
    private volatile ServerSocket serverSocket;
    private String host;
    private int port;

    public ServerGIOP(final com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Binds ListenerHost/ListenerPort and starts accepting, if not running. */
    public synchronized void start() {
        if (serverSocket != null) {
            return;
        }
        host = orb.getProperties().getProperty("com.ibm.CORBA.ListenerHost", "localhost");
        // A ListenerPort of 0 lets the system pick a free port; a value that is not a number
        // throws NumberFormatException out of start, because only IOException is caught below.
        final int wanted = Integer.parseInt(orb.getProperties().getProperty("com.ibm.CORBA.ListenerPort", "0"));
        final ServerSocket ss;
        try {
            // Backlog of 50 pending connections; a bind failure becomes an INITIALIZE with the
            // IOException kept as its cause.
            ss = new ServerSocket(wanted, 50, InetAddress.getByName(host));
        } catch (final IOException e) {
            final INITIALIZE ie = new INITIALIZE("Cannot listen on " + host + ":" + wanted, 0, CompletionStatus.COMPLETED_NO);
            ie.initCause(e);
            throw ie;
        }
        // Read back from the socket so that a wanted port of 0 is reported as the port actually
        // bound.
        port = ss.getLocalPort();
        serverSocket = ss;
        Trc.info("listening on ", host, ":", Trc.str(port), CLASS, "start");
        final Thread acceptor = new Thread(() -> accept(ss), "ORB listener " + host + ":" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept(final ServerSocket ss) {
        // Once shutdown closes the socket, accept throws, the catch below logs it, and this test
        // ends the loop.
        while (!ss.isClosed()) {
            Socket s = null;
            Connection conn = null;
            try {
                s = ss.accept();
                conn = new Connection(orb, this, true);
                conn.setRemoveToken(conn);
                // Added before attach so that the removal callback can find it; if attach throws,
                // the catch removes it again and closes the socket.
                connections.add(conn);
                SocketTransportConnection.attach(orb, conn, s, null, connections::remove);
            } catch (final Exception e) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "accept", e);
                }
                if (conn != null) {
                    connections.remove(conn);
                }
                if (s != null) {
                    try {
                        s.close();
                    } catch (final IOException x) {
                        // already closed
                    }
                }
            }
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public RequestHandler getRequestHandler() {
        return orb;
    }

    /** Stops the listener and cleans up its connections. */
    public void shutdown() {
        synchronized (this) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (final IOException e) {
                    // already closed
                }
                serverSocket = null;
            }
        }
        // Runs outside the lock; iterating the concurrent set sees a consistent view even while
        // close callbacks remove entries.
        for (final Connection c : connections) {
            SocketTransportConnection.close(c);
        }
        connections.clear();
    }
}

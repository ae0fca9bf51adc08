/*
 * Ties a connection to a TCP socket. attach configures the socket and hands its streams or channel
 * context to the connection. It then starts a thread that drives the connection's reads until the
 * connection closes. The instance answers address queries from values captured once at
 * construction. On removeConnection it closes the socket and asks the owner to drop the connection
 * by its remove token.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.Profile;
import com.ibm.ws.orb.channel.ChannelConnectionContext;

import java.io.IOException;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * The transport of a connection over a TCP socket.
 */
public class SocketTransportConnection implements TransportConnection, SocketConnection {
    private static final String CLASS = SocketTransportConnection.class.getName();

    private final Socket socket;
    private final Connection connection;
    private final Consumer<Object> owner;
    private final String localHost;
    private final String remoteHost;
    private final int localPort;
    private final int remotePort;

    /**
     * @param owner drops the connection from its cache by the connection's remove token
     */
    public SocketTransportConnection(final Socket socket, final Connection connection, final Consumer<Object> owner) {
        this.socket = socket;
        this.connection = connection;
        this.owner = owner;
        // Addresses and ports are read once here, so later queries never touch the socket.
        localHost = socket.getLocalAddress().getHostAddress();
        localPort = socket.getLocalPort();
        remoteHost = socket.getInetAddress().getHostAddress();
        remotePort = socket.getPort();
    }

    /**
     * Attaches the socket to the connection (streams, or the channel stand-in when the ORB uses the
     * channel framework; profile null on the server side) and starts its daemon reader thread.
     */
    public static void attach(final ORB orb, final Connection conn, final Socket socket, final Profile profile, final Consumer<Object> owner)
            throws IOException {
        // No-delay turns off Nagle's algorithm, so small GIOP messages go out without waiting.
        socket.setTcpNoDelay(true);
        final SocketTransportConnection t = new SocketTransportConnection(socket, conn, owner);
        if (orb.useChannelFramework()) {
            final ChannelConnectionContext ctx = new ChannelConnectionContext(socket, conn);
            // Only the client side passes a profile. It sets an extra context keyed by that
            // profile, before the call link context that both sides set.
            if (profile != null) {
                conn.setContext(t, ctx, ChannelConnectionContext.profileOf(profile));
            }
            conn.setContext(ctx.getCallLink(), t, ctx);
        } else {
            conn.setStreams(socket.getInputStream(), socket.getOutputStream(), t);
        }
        final Thread reader = new Thread(() -> {
            try {
                // An exception ending the loop is traced only when trace logging is on.
                while (!conn.isClosed()) {
                    conn.doReaderWorkOnce();
                }
            } catch (final Exception e) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exception(4104L, CLASS, "reader", e);
                }
            }
        }, "ORB reader " + t.getConnectionParameterString());
        // As a daemon, the reader thread does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Cleans the connection up or, if it is busy, aborts it and closes its socket. */
    public static void close(final Connection conn) {
        try {
            // If cleanUp throws for any reason, the connection is aborted and its socket closed; a
            // failure of that close is ignored.
            conn.cleanUp();
        } catch (final Exception e) {
            conn.abortConnection();
            try {
                conn.getSocket().close();
            } catch (final Exception x) {
                // already closed
            }
        }
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public Object getConnectionData() {
        return socket;
    }

    @Override
    public String getConnectionParameterString() {
        return localHost + ":" + localPort + "->" + remoteHost + ":" + remotePort;
    }

    @Override
    public String getLocalHost() {
        return localHost;
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    @Override
    public int getRemotePort() {
        return remotePort;
    }

    @Override
    public void preReply() {
    }

    @Override
    public void preWrite(final boolean responseExpected) {
    }

    @Override
    public void removeConnection() {
        try {
            // The socket is closed first, and an IOException is ignored so the owner is still
            // told.
            socket.close();
        } catch (final IOException e) {
            // already closed
        }
        final Object token = connection.getRemoveToken();
        // Without a token or an owner, nothing is removed from the cache.
        if (token != null && owner != null) {
            owner.accept(token);
        }
    }
}

package com.ibm.rmi;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Server side of GIOP: the listener and the connections it accepts.
 */
public class ServerGIOP {
    public ServerGIOP(final com.ibm.rmi.iiop.ORB orb) { throw new NO_IMPLEMENT(); }

    /** Binds ListenerHost/ListenerPort and starts accepting, if not running. */
    public synchronized void start() { throw new NO_IMPLEMENT(); }

    public String getHost() { throw new NO_IMPLEMENT(); }

    public int getPort() { throw new NO_IMPLEMENT(); }

    public RequestHandler getRequestHandler() { throw new NO_IMPLEMENT(); }

    /** Stops the listener and cleans up its connections. */
    public void shutdown() { throw new NO_IMPLEMENT(); }
}

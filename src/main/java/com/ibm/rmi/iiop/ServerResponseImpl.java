package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A Reply being written by the server: the constructor writes the header
 * (with the connection's reply contexts when it has them) and, for a
 * forward, the IOR.
 */
public class ServerResponseImpl extends IIOPOutputStream {
    public ServerResponseImpl(final ServerRequestReader request, final ReplyMessage msg, final IOR forward, final boolean replyContexts) {
        super(((IIOPInputStream) request).getConnection().getORB(), ((IIOPInputStream) request).getConnection(), msg.getGIOPMajor(), msg.getGIOPMinor());
        throw new NO_IMPLEMENT();
    }

    /** True when the reply carried the connection's initial reply contexts. */
    public boolean replyHasInitialContexts() { throw new NO_IMPLEMENT(); }
}

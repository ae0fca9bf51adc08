package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.iiop.Connection;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Request;

/**
 * Client side of GIOP: connections to servers and the requests sent on them.
 */
public class ClientGIOP {
    public ClientGIOP(final com.ibm.rmi.iiop.ORB orb) { throw new NO_IMPLEMENT(); }

    /**
     * Makes a request whose header is written.
     *
     * @param oneWay true for a request without a reply
     */
    public ClientRequest createRequest(final IOR ior, final String operation, final boolean oneWay, final org.omg.CORBA.Object target,
            final ClientSubcontract delegate, final Request request) { throw new NO_IMPLEMENT(); }

    /**
     * Sends a LocateRequest: returns the forwarded IOR, or the given one for OBJECT_HERE.
     */
    public IOR locate(final IOR ior, final ClientSubcontract delegate) { throw new NO_IMPLEMENT(); }

    /** The connection for the IOR's profile: attached, cached or new. */
    public Connection getConnection(final IOR ior) { throw new NO_IMPLEMENT(); }

    /** GIOP minor for a profile: min(profile minor, MaxGIOPMinor). */
    public byte getGIOPMinor(final IOR ior) { throw new NO_IMPLEMENT(); }

    public int nextRequestId() { throw new NO_IMPLEMENT(); }

    /** Closes every client connection. */
    public void shutdown() { throw new NO_IMPLEMENT(); }
}

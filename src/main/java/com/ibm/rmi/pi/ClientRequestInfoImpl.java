package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.rmi.iiop.ClientRequestImpl;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ClientRequestInfo of one request.
 */
public class ClientRequestInfoImpl {
    public ClientRequestInfoImpl(final ClientRequestImpl request) { throw new NO_IMPLEMENT(); }

    public void setReply(final ClientResponse response) { throw new NO_IMPLEMENT(); }

    public void setException(final Throwable exception) { throw new NO_IMPLEMENT(); }

    public void setLocationForward(final org.omg.CORBA.Object forward) { throw new NO_IMPLEMENT(); }
}

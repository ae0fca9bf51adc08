package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A request being marshalled: the constructor writes the GIOP header, the
 * stub writes the arguments, invoke() sends it on the connection.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {
    /**
     * Writes the Request header: contexts from connection.getServiceContexts(ior, major, minor),
     * the target by the connection's addressing disposition.
     */
    public ClientRequestImpl(final ORB orb, final Connection connection, final IOR ior, final String operation, final boolean oneWay,
            final org.omg.CORBA.Object target, final ClientSubcontract delegate, final Request request, final byte major, final byte minor,
            final int requestId) { super(orb, connection, major, minor); throw new NO_IMPLEMENT(); }

    public String getOperation() { throw new NO_IMPLEMENT(); }
    public int getRequestId() { throw new NO_IMPLEMENT(); }
    public IOR getIOR() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object getTarget() { throw new NO_IMPLEMENT(); }
    public ClientSubcontract getDelegate() { throw new NO_IMPLEMENT(); }
    public Request getRequest() { throw new NO_IMPLEMENT(); }
    /** @return the com.ibm.rmi.pi.ClientRequestInfoImpl of this request */
    public Object getClientRequestInfo() { throw new NO_IMPLEMENT(); }
    /** False when sending a fragment failed while marshalling. */
    public boolean isMarshalComplete() { throw new NO_IMPLEMENT(); }
    /** Throws the exception cached while marshalling, if any. */
    public void throwCachedException() { throw new NO_IMPLEMENT(); }

    @Override public long getMarshalStartTime() { throw new NO_IMPLEMENT(); }
    @Override public void setMarshalStartTime(final long time) { throw new NO_IMPLEMENT(); }
    @Override public int getRetryCount() { throw new NO_IMPLEMENT(); }
    @Override public void setRetryCount(final int count) { throw new NO_IMPLEMENT(); }
    @Override public void incRetryCount() { throw new NO_IMPLEMENT(); }
    @Override public IOR getRetryIOR() { throw new NO_IMPLEMENT(); }
    @Override public void setRetryIOR(final IOR ior) { throw new NO_IMPLEMENT(); }
    @Override public ClientResponse invoke() { throw new NO_IMPLEMENT(); }
    @Override public boolean isOneWay() { throw new NO_IMPLEMENT(); }
    @Override public void reInvoke(final IOR ior) throws RemarshalException { throw new NO_IMPLEMENT(); }
}

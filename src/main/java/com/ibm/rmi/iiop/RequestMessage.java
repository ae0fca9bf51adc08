package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.OutputStream;

/**
 * GIOP Request header. In 1.2 the body that follows is 8-aligned (read and
 * write align).
 */
public class RequestMessage extends Message {
    /** For a message read by createMessage. */
    public RequestMessage(final byte major, final byte minor) { super(major, minor); throw new NO_IMPLEMENT(); }

    /** For a request to send; the target is taken from the IOR by the disposition (0 key, 1 profile, 2 reference). */
    public RequestMessage(final byte major, final byte minor, final int requestId, final boolean responseExpected, final ServiceContext[] contexts,
            final IOR target, final short addressingDisposition, final String operation) { super(major, minor); throw new NO_IMPLEMENT(); }

    public ObjectKey getObjectKeyObject() { throw new NO_IMPLEMENT(); }
    public String getOperation() { throw new NO_IMPLEMENT(); }
    public ServiceContext[] getServiceContexts() { throw new NO_IMPLEMENT(); }
    public boolean isResponseExpected() { throw new NO_IMPLEMENT(); }
    /** The disposition the request was addressed with. */
    public short getAddressingDisposition() { throw new NO_IMPLEMENT(); }
    /** 1.2 only: the disposition used differs from the server ORB's. */
    public boolean needsReAddressing() { throw new NO_IMPLEMENT(); }
    public void setOrb(final com.ibm.CORBA.iiop.ORB orb) { throw new NO_IMPLEMENT(); }

    @Override public void read(final CDRReader in) { throw new NO_IMPLEMENT(); }
    @Override public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }
}

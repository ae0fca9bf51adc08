package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.OutputStream;

/**
 * GIOP LocateRequest: request id and object key (1.0, 1.1) or target
 * address (1.2).
 */
public class LocateRequestMessage extends Message {
    /** For a message read by createMessage. */
    public LocateRequestMessage(final byte major, final byte minor) { super(major, minor); throw new NO_IMPLEMENT(); }

    /** The target is replacementIor if given, else objectIor. */
    public LocateRequestMessage(final int requestId, final IOR objectIor, final IOR replacementIor, final byte major, final byte minor,
            final short addressingDisposition) { super(major, minor); throw new NO_IMPLEMENT(); }

    public ObjectKey getObjectKeyObject() { throw new NO_IMPLEMENT(); }
    public boolean needsReAddressing() { throw new NO_IMPLEMENT(); }
    public boolean preGIOP12() { throw new NO_IMPLEMENT(); }
    public void setOrb(final com.ibm.CORBA.iiop.ORB orb) { throw new NO_IMPLEMENT(); }

    @Override public void read(final CDRReader in) { throw new NO_IMPLEMENT(); }
    @Override public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }
}

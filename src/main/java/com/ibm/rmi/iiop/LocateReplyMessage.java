package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;

/**
 * GIOP LocateReply: request id and status. read() takes the system
 * exception (status 4) and the disposition (5); the forward IOR (2) is left
 * for the reader.
 */
public class LocateReplyMessage extends Message {
    /** For a message read by createMessage. */
    public LocateReplyMessage(final byte major, final byte minor) { super(major, minor); throw new NO_IMPLEMENT(); }

    public LocateReplyMessage(final int requestId, final int status, final byte major, final byte minor) { super(major, minor); throw new NO_IMPLEMENT(); }

    public short getAddressingDisposition() { throw new NO_IMPLEMENT(); }
    public int getLocateReplyStatus() { throw new NO_IMPLEMENT(); }
    public SystemException getSystemException() { throw new NO_IMPLEMENT(); }

    @Override public void read(final CDRReader in) { throw new NO_IMPLEMENT(); }
    /** Writes the header, request id and status; the body is the writer's. */
    @Override public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }
}

package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;

/**
 * GIOP Reply header. read() also takes what the status puts first in the
 * body: the system exception (2), the user exception id without consuming
 * it (1), the forward IOR (3, 4), the addressing disposition (5).
 */
public class ReplyMessage extends Message {
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;
    public static final int LOCATION_FORWARD_PERM = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    /** For a message read by createMessage. */
    public ReplyMessage(final byte major, final byte minor) { super(major, minor); throw new NO_IMPLEMENT(); }

    /** For a reply to send; the first argument is unused. */
    public ReplyMessage(final Object unused, final int requestId, final int status, final byte major, final byte minor) { super(major, minor); throw new NO_IMPLEMENT(); }

    public int getReplyStatus() { throw new NO_IMPLEMENT(); }
    public ServiceContext[] getServiceContexts() { throw new NO_IMPLEMENT(); }
    /** Contexts to write; none by default. */
    public void setServiceContexts(final ServiceContext[] contexts) { throw new NO_IMPLEMENT(); }
    public String getExceptionId() { throw new NO_IMPLEMENT(); }
    public SystemException getSystemException() { throw new NO_IMPLEMENT(); }
    public IOR getForwardIOR() { throw new NO_IMPLEMENT(); }
    public short getAddressingDisposition() { throw new NO_IMPLEMENT(); }

    @Override public void read(final CDRReader in) { throw new NO_IMPLEMENT(); }
    /** Writes the header only; the status body is the writer's. */
    @Override public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }
}

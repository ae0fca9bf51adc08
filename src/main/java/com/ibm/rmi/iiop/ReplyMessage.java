/*
 * Reads and writes the GIOP Reply header, whose layout depends on the minor version. Before 1.2
 * the service contexts come first. From 1.2 they follow the request id and status, and the body
 * starts on an 8-octet boundary. read() decodes the leading body part that the status makes common
 * to all replies into fields for the getters. write() emits only the header and leaves the caller
 * to write the body into the same stream.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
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

    /**
     * Holds one of the six constants; any other value passes read() with no body decoded.
     */
    private int status;
    private ServiceContext[] contexts;
    private String exceptionId;
    private SystemException systemException;
    private IOR forwardIOR;

    /** For a message read by createMessage. */
    public ReplyMessage(final byte major, final byte minor) {
        super(major, minor);
        // Message type 1 is Reply in GIOP.
        type = 1;
    }

    /** For a reply to send; the first argument is unused. */
    public ReplyMessage(final Object unused, final int requestId, final int status, final byte major, final byte minor) {
        this(major, minor);
        this.requestId = requestId;
        this.status = status;
    }

    public int getReplyStatus() {
        return status;
    }

    public ServiceContext[] getServiceContexts() {
        return contexts;
    }

    /** Contexts to write; none by default. */
    public void setServiceContexts(final ServiceContext[] contexts) {
        this.contexts = contexts;
    }

    public String getExceptionId() {
        return exceptionId;
    }

    public SystemException getSystemException() {
        return systemException;
    }

    public IOR getForwardIOR() {
        return forwardIOR;
    }

    public short getAddressingDisposition() {
        return disposition;
    }

    @Override
    public void read(final CDRReader reader) {
        // The reader is also cast to CDRInputStream below, so it must be both kinds of stream.
        final InputStream in = (InputStream) reader;
        if (minor < 2) {
            contexts = readServiceContexts(in);
        }
        requestId = in.read_ulong();
        status = in.read_ulong();
        if (minor >= 2) {
            // From 1.2 the body is 8-aligned even when no context is present, so reading the body
            // starts on the boundary.
            contexts = readServiceContexts(in);
            ((CDRInputStream) in).alignOnBoundary(8);
        }
        switch (status) {
            case USER_EXCEPTION:
                ((CDRInputStream) in).mark(Integer.MAX_VALUE);
                // The id is read ahead and the stream is then reset, so the body reader still
                // finds the exception starting with its id.
                exceptionId = in.read_string();
                ((CDRInputStream) in).reset();
                break;
            case SYSTEM_EXCEPTION:
                systemException = Utility.readSystemException(in);
                break;
            case LOCATION_FORWARD:
            case LOCATION_FORWARD_PERM:
                forwardIOR = new com.ibm.rmi.IOR(((CDRInputStream) in).getORB()).read(reader);
                break;
            case NEEDS_ADDRESSING_MODE:
                disposition = in.read_short();
                break;
            default:
        }
    }

    /** Writes the header only; the status body is the writer's. */
    @Override
    public void write(final OutputStream out) {
        super.write(out);
        if (minor < 2) {
            writeServiceContexts(out, contexts);
        }
        out.write_ulong(requestId);
        out.write_ulong(status);
        if (minor >= 2) {
            // This alignment matches the read side, so both peers agree where a 1.2 body begins.
            writeServiceContexts(out, contexts);
            ((IIOPOutputStream) out).alignOnBoundary(8);
        }
    }
}

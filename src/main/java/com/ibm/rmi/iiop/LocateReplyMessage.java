/*
 * Holds a LocateReply's request id and status and, depending on the status, a system exception or
 * an addressing disposition. createMessage builds an empty one for type 4 and read() fills it from
 * the stream after the header. The four-argument constructor builds one to send, and write() emits
 * only the header, id and status.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * GIOP LocateReply: request id and status. read() takes the system
 * exception (status 4) and the disposition (5); the forward IOR (2) is left
 * for the reader.
 */
public class LocateReplyMessage extends Message {
    private int status;
    private SystemException systemException;

    /** For a message read by createMessage. */
    public LocateReplyMessage(final byte major, final byte minor) {
        super(major, minor);
        type = 4;
    }

    public LocateReplyMessage(final int requestId, final int status, final byte major, final byte minor) {
        this(major, minor);
        this.requestId = requestId;
        this.status = status;
    }

    public short getAddressingDisposition() {
        return disposition;
    }

    public int getLocateReplyStatus() {
        return status;
    }

    public SystemException getSystemException() {
        return systemException;
    }

    @Override
    public void read(final CDRReader reader) {
        final InputStream in = (InputStream) reader;
        requestId = in.read_ulong();
        status = in.read_ulong();
        // Status 4 carries a marshalled system exception and status 5 a short disposition. Any
        // other status leaves the exception null and the disposition unchanged, which is 0 on a
        // fresh message.
        if (status == 4) {
            systemException = Utility.readSystemException(in);
        } else if (status == 5) {
            disposition = in.read_short();
        }
    }

    /** Writes the header, request id and status; the body is the writer's. */
    @Override
    public void write(final OutputStream out) {
        super.write(out);
        out.write_ulong(requestId);
        out.write_ulong(status);
    }
}

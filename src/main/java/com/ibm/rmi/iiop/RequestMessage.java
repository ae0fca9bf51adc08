/*
 * Reads and writes the GIOP Request header for versions 1.0 to 1.2, and write() lays the fields
 * out in the same order read() takes them. The base class's writeTarget and readTarget handle the
 * target. A request built to send therefore carries its IOR and addressing disposition, while a
 * request read back exposes its object key. Fields that are not kept, the reserved octets and the
 * octet sequence before 1.2, are read and dropped.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * GIOP Request header. In 1.2 the body that follows is 8-aligned (read and
 * write align).
 */
public class RequestMessage extends Message {
    private static final byte[] RESERVED = new byte[3];

    private boolean responseExpected;
    private ServiceContext[] contexts;
    private String operation;

    /** For a message read by createMessage. */
    public RequestMessage(final byte major, final byte minor) {
        super(major, minor);
        // Message type 0 is Request in GIOP.
        type = 0;
    }

    /** For a request to send; the target is taken from the IOR by the disposition (0 key, 1 profile, 2 reference). */
    public RequestMessage(final byte major, final byte minor, final int requestId, final boolean responseExpected, final ServiceContext[] contexts,
            final IOR target, final short addressingDisposition, final String operation) {
        this(major, minor);
        this.requestId = requestId;
        this.responseExpected = responseExpected;
        this.contexts = contexts;
        this.target = target;
        this.disposition = addressingDisposition;
        this.operation = operation;
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    public String getOperation() {
        return operation;
    }

    public ServiceContext[] getServiceContexts() {
        return contexts;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    /** 1.2 only: the disposition used differs from the server ORB's. */
    public boolean needsReAddressing() {
        return reAddress();
    }

    public void setOrb(final com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    @Override
    public void read(final CDRReader reader) {
        final InputStream in = (InputStream) reader;
        if (minor < 2) {
            contexts = readServiceContexts(in);
        }
        requestId = in.read_ulong();
        // In 1.2 the response flags are an octet and only bit 0 is tested, so a written 3 and a
        // received 1 both read as expected.
        responseExpected = minor < 2 ? in.read_boolean() : (in.read_octet() & 1) != 0;
        if (minor > 0) {
            // Versions 1.1 and 1.2 have three reserved octets here; 1.0 has none.
            in.read_octet_array(new byte[3], 0, 3);
        }
        readTarget(reader);
        operation = in.read_string();
        if (minor < 2) {
            // Before 1.2 an octet sequence follows the operation; it is read and discarded.
            OctetSeqHelper.read(in);
        } else {
            contexts = readServiceContexts(in);
            ((CDRInputStream) in).alignOnBoundary(8);
        }
    }

    @Override
    public void write(final OutputStream out) {
        super.write(out);
        if (minor < 2) {
            writeServiceContexts(out, contexts);
        }
        out.write_ulong(requestId);
        if (minor < 2) {
            out.write_boolean(responseExpected);
        } else {
            out.write_octet((byte) (responseExpected ? 3 : 0));
        }
        if (minor > 0) {
            out.write_octet_array(RESERVED, 0, 3);
        }
        writeTarget(out);
        out.write_string(operation);
        if (minor < 2) {
            // A ulong 0 is an octet sequence of length zero, the form read() discards.
            out.write_ulong(0);
        } else {
            writeServiceContexts(out, contexts);
            ((IIOPOutputStream) out).alignOnBoundary(8);
        }
    }
}

/*
 * Carries a LocateRequest's request id and target. A received one comes from createMessage; read()
 * then takes the id and lets readTarget record the object key and disposition. One to send is
 * built with the target IOR and disposition, and write() emits header, id and target.
 * needsReAddressing compares the disposition used with the ORB's, so setOrb must be called before
 * it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * GIOP LocateRequest: request id and object key (1.0, 1.1) or target
 * address (1.2).
 */
public class LocateRequestMessage extends Message {
    /** For a message read by createMessage. */
    public LocateRequestMessage(final byte major, final byte minor) {
        super(major, minor);
        type = 3;
    }

    /** The target is replacementIor if given, else objectIor. */
    public LocateRequestMessage(final int requestId, final IOR objectIor, final IOR replacementIor, final byte major, final byte minor,
            final short addressingDisposition) {
        this(major, minor);
        this.requestId = requestId;
        this.target = replacementIor != null ? replacementIor : objectIor;
        this.disposition = addressingDisposition;
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    public boolean needsReAddressing() {
        return reAddress();
    }

    public boolean preGIOP12() {
        // True for GIOP 1.0 and 1.1, where the target is a bare object key rather than a
        // TargetAddress.
        return minor < 2;
    }

    public void setOrb(final com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    @Override
    public void read(final CDRReader reader) {
        requestId = ((InputStream) reader).read_ulong();
        readTarget(reader);
    }

    @Override
    public void write(final OutputStream out) {
        super.write(out);
        out.write_ulong(requestId);
        writeTarget(out);
    }
}

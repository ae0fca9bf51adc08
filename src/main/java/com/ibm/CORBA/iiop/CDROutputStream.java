/*
 * Adds three things to the portable CDR output stream: the encapsulation byte-order octet, buffer
 * release, and copying the written bytes out as an array.
 */
package com.ibm.CORBA.iiop;

/**
 * CDR encoder as seen by the ORB's callers.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    /**
     * Writes the byte-order octet that starts an encapsulation.
     */
    public abstract void putEndian();

    public abstract void releaseBuffer();

    public abstract byte[] toByteArray();
}

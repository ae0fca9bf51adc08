package com.ibm.CORBA.iiop;

/**
 * CDR decoder as seen by the ORB's callers.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    /**
     * Reads the byte-order octet that starts an encapsulation.
     */
    public abstract void consumeEndian();
}

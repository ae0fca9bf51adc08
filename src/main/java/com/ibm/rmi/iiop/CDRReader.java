package com.ibm.rmi.iiop;

/**
 * Marks a CDR decoder (always an org.omg.CORBA.portable.InputStream).
 */
public interface CDRReader {
}

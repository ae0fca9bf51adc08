/*
 * Gives read access to a service context's id and raw data bytes.
 */
package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public interface ServiceContext {
    byte[] getContextData();

    int getId();
}

package com.ibm.CORBA.iiop;

/**
 * Marks the client side of an object reference.
 */
public interface ClientSubcontract {
}

package com.ibm.CORBA.iiop;

/**
 * A tagged profile of an IOR.
 */
public interface Profile {
}

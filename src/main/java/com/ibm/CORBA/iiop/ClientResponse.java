/*
 * Gives the client a received reply's GIOP version and service contexts. It tells whether the
 * reply is a location forward, a system exception or a user exception, yields the matching result,
 * and reads results from the body.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * A reply as seen by the client.
 */
public interface ClientResponse {
    IOR getForwardedIOR();

    byte getGIOPMajor();

    byte getGIOPMinor();

    ServiceContext getServiceContext(int id);

    ServiceContext[] getServiceContextList();

    SystemException getSystemException();

    Throwable getUserException();

    boolean isLocationForward();

    boolean isSystemException();

    boolean isUserException();

    String peekUserExceptionId();

    org.omg.CORBA.Object read_Object();

    boolean read_boolean();
}

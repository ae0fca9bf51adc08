package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.iiop.ObjectKey;
import com.ibm.rmi.iiop.ServerRequestReader;

/**
 * Dispatches requests that a server connection reads.
 */
public interface RequestHandler {
    /**
     * @return null (OBJECT_HERE) or a forward IOR; OBJECT_NOT_EXIST for an unknown key
     */
    IOR locate(ObjectKey key);

    /**
     * @return the reply stream (an IIOPOutputStream), null for a one-way request
     */
    Object process(ServerRequestReader request);
}

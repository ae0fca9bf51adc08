package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A request handed to the ORB's thread pool.
 */
public class WorkUnitImpl {
    public WorkUnitImpl(final RequestHandler handler, final Connection connection, final IIOPReader in) { throw new NO_IMPLEMENT(); }

    /** requestBegins, Connection.doWork, requestEnds. */
    public void doWork() { throw new NO_IMPLEMENT(); }
}

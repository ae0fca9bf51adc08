package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;

/**
 * An outstanding call: the reply stream or the exception that ends it.
 */
public class OutCallDesc {
    /** Sets the reply (an IIOPReader) or a SystemException and wakes the waiter. */
    public void setResponse(final Object response) { throw new NO_IMPLEMENT(); }

    public Object getResponse() { throw new NO_IMPLEMENT(); }

    public boolean isResponseSet() { throw new NO_IMPLEMENT(); }

    /** The response if it is a SystemException, else null. */
    public SystemException getResponseException() { throw new NO_IMPLEMENT(); }

    /** Waits until a response is set or the time (0: no limit) passes. */
    public void waitForResponse(final long millis) throws InterruptedException { throw new NO_IMPLEMENT(); }
}

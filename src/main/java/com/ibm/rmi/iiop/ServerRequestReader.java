/*
 * Declares what the server connection needs from a request it handles: checking its state, running
 * interceptors, and making the error and addressing replies it sends itself. Replies are returned
 * as Object, so callers cast them.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * A request as the server connection handles it.
 */
public interface ServerRequestReader {
    /**
     * Sends a reply carrying the exception (used for a cancelled request).
     */
    Object createDummyExceptionResponse(SystemException ex);

    /**
     * @return an IIOPOutputStream holding a NEEDS_ADDRESSING_MODE reply
     */
    Object createNeedsAddressingMode(short addressingDisposition);

    /**
     * @return an IIOPOutputStream holding a SYSTEM_EXCEPTION reply
     */
    Object createSystemExceptionResponse(SystemException ex);

    /** True when the request already failed, e.g. in an interceptor. */
    boolean hasException();

    boolean isOneWay();

    boolean needsDelayedProcessing();

    /** Consumes the request's service contexts and runs the server interceptors. */
    void runInterceptors();
}

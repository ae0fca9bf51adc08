/*
 * Receives notice of each new request, its marshalling time in milliseconds and its completion.
 */
package com.ibm.CORBA.iiop;

/**
 * Performance monitor plug-in.
 */
public interface PMIPlugin {
    void newRequest();

    void postRequestMarshalling(long millis);

    void requestCompleted();
}

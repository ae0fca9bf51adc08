/*
 * Passes one call's outcome from the thread that reads the reply to the thread waiting for it.
 * Every method synchronizes on the instance, so the notifyAll in setResponse reaches a thread
 * blocked in waitForResponse.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * An outstanding call: the reply stream or the exception that ends it.
 */
public class OutCallDesc {
    private Object response;

    /** Sets the reply (an IIOPReader) or a SystemException and wakes the waiter. */
    public synchronized void setResponse(final Object response) {
        this.response = response;
        notifyAll();
    }

    public synchronized Object getResponse() {
        return response;
    }

    public synchronized boolean isResponseSet() {
        return response != null;
    }

    /** The response if it is a SystemException, else null. */
    public synchronized SystemException getResponseException() {
        return response instanceof SystemException ? (SystemException) response : null;
    }

    /** Waits until a response is set or the time (0: no limit) passes; the caller loops. */
    public synchronized void waitForResponse(final long millis) throws InterruptedException {
        if (response == null) {
            // One wait can end early on a spurious wakeup, or when the time passes with no
            // response, so callers recheck isResponseSet.
            wait(millis);
        }
    }
}

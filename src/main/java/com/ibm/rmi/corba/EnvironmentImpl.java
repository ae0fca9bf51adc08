/*
 * Holds the exception a dynamic request ended with; null means none.
 */
package com.ibm.rmi.corba;

/**
 * Holds the exception a dynamic request ended with.
 */
public class EnvironmentImpl extends org.omg.CORBA.Environment {
    /**
     * volatile because a deferred request sets it on its own thread.
     */
    private volatile Exception exception;

    @Override
    public Exception exception() {
        return exception;
    }

    @Override
    public void exception(final Exception e) {
        exception = e;
    }

    @Override
    public void clear() {
        exception = null;
    }
}

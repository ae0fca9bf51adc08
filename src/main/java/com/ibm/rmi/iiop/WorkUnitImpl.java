/*
 * Carries one request to a worker thread, where doWork passes it with the handler to the
 * connection's doWork.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

/**
 * A request handed to the ORB's thread pool.
 */
public class WorkUnitImpl {
    private final RequestHandler handler;
    private final Connection connection;
    private final IIOPReader in;

    public WorkUnitImpl(final RequestHandler handler, final Connection connection, final IIOPReader in) {
        this.handler = handler;
        this.connection = connection;
        this.in = in;
    }

    /** requestBegins, Connection.doWork, requestEnds. */
    public void doWork() {
        connection.requestBegins();
        try {
            connection.doWork(handler, in);
        } finally {
            // Done in finally, so every requestBegins is matched even when doWork throws.
            connection.requestEnds();
        }
    }
}

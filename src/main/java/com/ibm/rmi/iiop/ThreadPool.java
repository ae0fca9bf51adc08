package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's worker threads for requests taken from the work queue.
 */
public class ThreadPool {
    public void startWorkerThread(final WorkUnitImpl work) { throw new NO_IMPLEMENT(); }

    public void shutdown() { throw new NO_IMPLEMENT(); }
}

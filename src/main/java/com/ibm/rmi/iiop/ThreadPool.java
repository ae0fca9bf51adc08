/*
 * Runs each work unit's doWork on a cached pool, which reuses idle threads and makes new ones as
 * needed, all of them daemons named ORB worker.
 */
package com.ibm.rmi.iiop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ORB's worker threads for requests taken from the work queue.
 */
public class ThreadPool {
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "ORB worker");
        t.setDaemon(true);
        return t;
    });

    public void startWorkerThread(final WorkUnitImpl work) {
        executor.execute(work::doWork);
    }

    public void shutdown() {
        // Stops accepting new work; tasks already running finish.
        executor.shutdown();
    }
}

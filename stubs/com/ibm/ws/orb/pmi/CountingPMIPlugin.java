// Stand-in for the host application server's performance monitor: counts requests and marshalling time.
package com.ibm.ws.orb.pmi;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.ibm.CORBA.iiop.PMIPlugin;

/**
 * Counts requests begun and completed and sums the marshalling times reported.
 */
public class CountingPMIPlugin implements PMIPlugin {
    private final AtomicInteger begun = new AtomicInteger();
    private final AtomicInteger completed = new AtomicInteger();
    private final AtomicInteger marshallings = new AtomicInteger();
    private final AtomicLong marshallingMillis = new AtomicLong();

    @Override
    public void newRequest() {
        begun.incrementAndGet();
    }

    @Override
    public void requestCompleted() {
        completed.incrementAndGet();
    }

    @Override
    public void postRequestMarshalling(final long millis) {
        marshallings.incrementAndGet();
        marshallingMillis.addAndGet(millis);
    }

    public int getNewRequestCount() {
        return begun.get();
    }

    public int getCompletedCount() {
        return completed.get();
    }

    public int getMarshallingCount() {
        return marshallings.get();
    }

    public long getMarshallingMillis() {
        return marshallingMillis.get();
    }
}

/*
 * Creates and locates client requests over connections cached per host:port. getConnection first
 * reuses a live connection attached to the IOR's profile, then searches the endpoint's cache, and
 * opens a socket only when nothing fits. open hands the transport the remove method, so a closed
 * connection can be dropped from the cache. Request ids come from one shared counter, and the GIOP
 * minor sent is capped by the ORB's maximum.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.SocketTransportConnection;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.Request;
import org.omg.CORBA.TRANSIENT;

/**
 * Client side of GIOP: connections to servers and the requests sent on them.
 */
public class ClientGIOP {
    private static final String CLASS = ClientGIOP.class.getName();

    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Shared by createRequest and locate; the first id handed out is 1, and incrementAndGet wraps
     * to negative values after Integer.MAX_VALUE calls.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    /**
     * Keyed by host + ":" + port, for example "h:900". Entries are added on first use and only
     * removed by shutdown; remove empties their lists but keeps the key.
     */
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();

    /** The connections to one host:port and those of them that are free. */
    private static final class Endpoint {
        /**
         * Every connection opened to this endpoint, whatever the multiplicity; remove and the
         * connect-failure path take entries out.
         */
        final List<Connection> all = new CopyOnWriteArrayList<>();
        /**
         * Handed as the free list to connections opened while multiplicity is above 1;
         * getConnection takes entries from it to reuse them.
         */
        final Collection<Connection> free = new ConcurrentLinkedQueue<>();
    }

    public ClientGIOP(final com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * Makes a request whose header is written.
     *
     * @param oneWay true for a request without a reply
     */
    public ClientRequest createRequest(final IOR ior, final String operation, final boolean oneWay, final org.omg.CORBA.Object target,
            final ClientSubcontract delegate, final Request request) {
        // GIOP major is always 1 and the minor is capped by getGIOPMinor. getConnection may open a
        // socket and throw TRANSIENT before any request object exists.
        return new ClientRequestImpl(orb, getConnection(ior), ior, operation, oneWay, target, (byte) 1, getGIOPMinor(ior), nextRequestId());
    }

    /**
     * Sends a LocateRequest: returns the forwarded IOR, or the given one for OBJECT_HERE.
     */
    public IOR locate(final IOR ior, final ClientSubcontract delegate) {
        final Connection c = getConnection(ior);
        // The locate message gets its own fresh request id and uses the addressing disposition
        // stored on the connection.
        final IOR fwd = c.locate(nextRequestId(), ior, null, (byte) 1, getGIOPMinor(ior), c.getAddressingDisposition());
        return fwd == null ? ior : fwd;
    }

    /** The connection for the IOR's profile: attached, cached or new. */
    public Connection getConnection(final IOR ior) {
        final Profile p = profile(ior);
        final Connection attached = p.getConnection();
        // A closed attached connection is passed over but left on the profile, so every later call
        // repeats this check before falling back to the cache.
        if (attached != null && !attached.isClosed()) {
            return use(attached);
        }
        // computeIfAbsent yields one Endpoint per key even when threads race, so the synchronized
        // block below locks the same object for all callers of that host:port.
        final Endpoint e = endpoints.computeIfAbsent(p.getHost() + ":" + p.getPort(), k -> new Endpoint());
        final int max = orb.getConnectionMultiplicity();
        synchronized (e) {
            // With multiplicity 0 or 1, every caller shares the first open connection without
            // claiming it. A new one is opened only when all cached ones are closed, and with a
            // null free list.
            if (max <= 1) {
                for (final Connection c : e.all) {
                    if (!c.isClosed()) {
                        return c;
                    }
                }
                // The null free list marks the connection as unpooled, so use never counts
                // requests on it.
                return open(p, e, null);
            }
            // Each entry is removed as soon as it is read, so a closed or already grabbed
            // connection leaves the queue instead of being tried again.
            for (final Iterator<Connection> it = e.free.iterator(); it.hasNext();) {
                final Connection c = it.next();
                it.remove();
                // checkAndGrab must succeed to claim the connection; one that another thread
                // already holds is skipped and, having been removed above, is not retried.
                if (!c.isClosed() && c.checkAndGrab()) {
                    return use(c);
                }
            }
            // At the limit no socket is opened, and the connection with the lowest
            // considerForCurrentThread value is shared. On a tie the less stale one wins: for
            // values 3, 1, 1 where the second is staler than the third, the third is picked.
            if (e.all.size() >= max) {
                Connection best = null;
                long bestValue = 0L;
                for (final Connection c : e.all) {
                    final long v = c.considerForCurrentThread();
                    if (best == null || v < bestValue || (v == bestValue && best.isMoreStaleThan(c))) {
                        best = c;
                        bestValue = v;
                    }
                }
                if (best != null) {
                    return use(best);
                }
            }
            // Below the limit, a new pooled connection is opened with this endpoint's free queue
            // and claimed for the caller.
            final Connection c = open(p, e, e.free);
            // While the endpoint lock is held, no other getConnection call can reach the new
            // connection, so the grab result is not checked.
            c.checkAndGrab();
            return use(c);
        }
    }

    /** Counts a request on a pooled connection (one with a free list). */
    private static Connection use(final Connection c) {
        // Only pooled connections, those with a free list, are counted; the shared connections
        // used at multiplicity 1 never change their count here.
        if (c.getFreeList() != null) {
            c.incrementUseCount();
        }
        return c;
    }

    private Connection open(final Profile p, final Endpoint e, final Collection<Connection> free) {
        // the partner may send callbacks (code base) over this connection: they go to this ORB
        final Connection c = new Connection(orb, orb.getServerGIOP(), false);
        // The connection is its own remove token, which is the value remove later looks for in the
        // endpoint lists.
        c.setRemoveToken(c);
        c.setFreeList(free);
        // Listed before the socket opens; the catch below takes it out again if connecting fails.
        e.all.add(c);
        Socket s = null;
        try {
            s = new Socket(p.getHost(), p.getPort());
            // Passes remove as a method reference so the transport can later drop this connection
            // from the cache using the token set above.
            SocketTransportConnection.attach(orb, c, s, p, this::remove);
            // Per Trc, the last two arguments are the class and method, and the rest form the
            // message "connected to host:port".
            Trc.info("connected to ", p.getHost(), ":", Trc.str(p.getPort()), CLASS, "open");
            return c;
        } catch (final IOException x) {
            e.all.remove(c);
            if (s != null) {
                try {
                    s.close();
                } catch (final IOException y) {
                    // already closed
                }
            }
            // A failed connect surfaces as TRANSIENT with COMPLETED_NO, because nothing was sent,
            // and keeps the IOException as its cause.
            final TRANSIENT t = new TRANSIENT("Cannot connect to " + p.getHost() + ":" + p.getPort(), 0x4942F301, CompletionStatus.COMPLETED_NO);
            t.initCause(x);
            throw t;
        }
    }

    /** Drops a closed connection (its remove token is the connection) from the cache. */
    private void remove(final Object token) {
        // The token carries no host:port, so every endpoint is searched; list removal uses equals,
        // which matches the connection that set itself as its token.
        for (final Endpoint e : endpoints.values()) {
            e.all.remove(token);
            e.free.remove(token);
        }
    }

    private static Profile profile(final IOR ior) {
        // Only an IOR whose profile is this package's Profile class qualifies. A null IOR, a
        // missing profile or another profile type all raise INV_OBJREF.
        if (ior == null || !(ior.getProfile() instanceof Profile)) {
            throw new INV_OBJREF("No IIOP profile", 0, CompletionStatus.COMPLETED_NO);
        }
        return (Profile) ior.getProfile();
    }

    /** GIOP minor for a profile: min(profile minor, MaxGIOPMinor). */
    public byte getGIOPMinor(final IOR ior) {
        // Example: a profile minor of 2 with an ORB maximum of 1 gives 1, and a profile minor of 0
        // gives 0 whatever the maximum.
        return (byte) Math.min(profile(ior).getGIOPMinor(), orb.getMaxGIOPMinor());
    }

    public int nextRequestId() {
        return requestIds.incrementAndGet();
    }

    /** Closes every client connection. */
    public void shutdown() {
        for (final Endpoint e : endpoints.values()) {
            // Connections are closed through SocketTransportConnection, then every endpoint is
            // dropped, so the next request starts from an empty cache.
            for (final Connection c : e.all) {
                SocketTransportConnection.close(c);
            }
        }
        endpoints.clear();
    }
}

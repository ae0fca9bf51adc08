// Stand-in for the host application server's workload manager: round robin over a configured cluster.
package com.ibm.ws.orb.wlm;

import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.WLMPlugin;

/**
 * Routes each delegate among the members of one cluster, skipping members that failed for it.
 */
public class ClusterWLMPlugin implements WLMPlugin {
    /** Per delegate: next member to try and the members failed since the last answer. */
    private static final class Route {
        int next;
        final BitSet failed = new BitSet();
    }

    private final Map<ClientSubcontract, Route> routes = new IdentityHashMap<>();
    private IOR[] cluster;
    private IOR lastAnswered;

    /** Configures the cluster members (test call). */
    public synchronized void setCluster(final IOR... members) {
        cluster = members;
    }

    /** The IOR that answered the last completed call. */
    public synchronized IOR getLastAnswered() {
        return lastAnswered;
    }

    @Override
    public synchronized boolean initialize(final ClientSubcontract delegate, final IOR ior) {
        if (cluster == null || cluster.length == 0) {
            return false;
        }
        route(delegate);
        return true;
    }

    @Override
    public synchronized IOR getNextTarget(final ClientSubcontract delegate, final IOR ior) {
        final IOR next = cluster == null ? null : nextMember(route(delegate));
        return next == null ? ior : next;
    }

    @Override
    public synchronized IOR handleRemoteException(final ClientSubcontract delegate, final IOR ior, final SystemException e) {
        if (cluster == null || e.completed != CompletionStatus.COMPLETED_NO
                || !(e instanceof COMM_FAILURE || e instanceof TRANSIENT || e instanceof NO_RESPONSE)) {
            return null;
        }
        final Route r = route(delegate);
        for (int i = 0; i < cluster.length; i++) {
            if (cluster[i] == ior || cluster[i].isEquivalent(ior)) {
                r.failed.set(i);
            }
        }
        return nextMember(r);
    }

    @Override
    public synchronized void postInvoke(final ClientSubcontract delegate, final IOR ior) {
        lastAnswered = ior;
        route(delegate).failed.clear();
    }

    private Route route(final ClientSubcontract delegate) {
        return routes.computeIfAbsent(delegate, d -> new Route());
    }

    /** The next member not yet failed, round robin; null if all failed. */
    private IOR nextMember(final Route r) {
        for (int i = 0; i < cluster.length; i++) {
            final int idx = (r.next + i) % cluster.length;
            if (!r.failed.get(idx)) {
                r.next = idx + 1;
                return cluster[idx];
            }
        }
        return null;
    }
}

/*
 * Stores, for each thread on its own, an IOR per ClientSubcontract delegate: setIOR records it,
 * and getIOR reads it back on that same thread only.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The PI current: per thread, the IOR that the WLM plug-in routes each
 * delegate to.
 */
public class CurrentImpl {
    /**
     * Weak keys let an entry go once its delegate is no longer reachable.
     */
    private final ThreadLocal<Map<ClientSubcontract, IOR>> iors = ThreadLocal.withInitial(WeakHashMap::new);

    /** @return the IOR, or null */
    public Object getIOR(final ClientSubcontract delegate) {
        return iors.get().get(delegate);
    }

    public void setIOR(final ClientSubcontract delegate, final IOR ior) {
        iors.get().put(delegate, ior);
    }
}

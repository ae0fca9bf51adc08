// Stand-in for the host application server's location service daemon: direct IORs for registered keys.
package com.ibm.ws.orb.lsd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.rmi.iiop.ObjectKey;

/**
 * Answers the direct IOR registered for an object key, or null.
 */
public class LocationServiceDaemon implements LSDPlugin_02 {
    private final Map<ObjectKey, IOR> iors = new ConcurrentHashMap<>();

    /** Registers the direct IOR for an object key (test call). */
    public void register(final byte[] objectKey, final IOR direct) {
        iors.put(new ObjectKey(objectKey), direct);
    }

    @Override
    public IOR getDirectIOR(final ObjectKey objectKey, final String remoteHost, final int remotePort) {
        return iors.get(objectKey);
    }

    @Override
    public IOR getDirectIOR(final byte[] objectKey, final String remoteHost, final int remotePort) {
        return iors.get(new ObjectKey(objectKey));
    }
}

package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Registers the portable interceptors and runs their interception points.
 */
public class InterceptorManager {
    private static final String CLASS = InterceptorManager.class.getName();
    private static final String PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    final com.ibm.rmi.iiop.ORB orb;
    /** Registration order; ORBInitInfoImpl adds to them. */
    final List<ClientRequestInterceptor> clients = new ArrayList<>();
    final List<ServerRequestInterceptor> servers = new ArrayList<>();
    private final CurrentImpl current = new CurrentImpl();

    public InterceptorManager(final com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * Runs each org.omg.PortableInterceptor.ORBInitializerClass.&lt;class&gt;
     * initializer (pre_init, then post_init) with an ORBInitInfo.
     */
    public void runInitializers(final String[] args, final Properties props) {
        if (props == null) {
            return;
        }
        final List<ORBInitializer> inits = new ArrayList<>();
        for (final String name : props.stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                final String cls = name.substring(PREFIX.length());
                try {
                    inits.add((ORBInitializer) load(cls).getDeclaredConstructor().newInstance());
                } catch (final Exception | LinkageError e) {
                    Trc.warn("ORBInitializer ", cls, " skipped: ", e, CLASS, "runInitializers");
                }
            }
        }
        final ORBInitInfoImpl info = new ORBInitInfoImpl(this, args);
        for (final Iterator<ORBInitializer> it = inits.iterator(); it.hasNext();) {
            if (!init(it.next(), info, true)) {
                it.remove();
            }
        }
        for (final ORBInitializer i : inits) {
            init(i, info, false);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "runInitializers", "interceptors client/server", clients.size(), servers.size());
        }
    }

    /** @return false if the initializer failed (traced) */
    private static boolean init(final ORBInitializer i, final ORBInitInfoImpl info, final boolean pre) {
        try {
            if (pre) {
                i.pre_init(info);
            } else {
                i.post_init(info);
            }
            return true;
        } catch (final RuntimeException e) {
            Trc.warn("ORBInitializer ", i.getClass().getName(), " failed: ", e, CLASS, "runInitializers");
            return false;
        }
    }

    private static Class<?> load(final String cls) throws ClassNotFoundException {
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            try {
                return Class.forName(cls, true, cl);
            } catch (final ClassNotFoundException e) {
                // fall back to this class's loader
            }
        }
        return Class.forName(cls);
    }

    /** @return the CurrentImpl */
    public Object getPICurrent() {
        return current;
    }

    public boolean haveClientInterceptors() {
        return !clients.isEmpty();
    }

    public boolean haveServerInterceptors() {
        return !servers.isEmpty();
    }

    /** Reverse registration order; an interceptor's exception propagates. */
    public void iterateReceiveReply(final ClientRequestInfoImpl info) {
        for (int i = clients.size(); --i >= 0;) {
            clients.get(i).receive_reply(info);
        }
    }

    public void iterateReceiveException(final ClientRequestInfoImpl info) throws ForwardRequest {
        for (int i = clients.size(); --i >= 0;) {
            clients.get(i).receive_exception(info);
        }
    }

    public void iterateReceiveOther(final ClientRequestInfoImpl info) throws ForwardRequest {
        for (int i = clients.size(); --i >= 0;) {
            clients.get(i).receive_other(info);
        }
    }

    /** Runs receive_request_service_contexts on the server interceptors. */
    public void iterateReceiveRequestServiceContexts(final ServerRequestImpl request) throws ForwardRequest {
        final ServerRequestInfoImpl info = new ServerRequestInfoImpl(request);
        for (final ServerRequestInterceptor i : servers) {
            i.receive_request_service_contexts(info);
        }
    }
}

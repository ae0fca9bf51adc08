/*
 * Loads ORB initializers named by properties and lets them register client and server request
 * interceptors through an ORBInitInfoImpl. It then drives those interceptors at each interception
 * point. The clients and servers lists are filled during runInitializers and read by the iterate
 * methods afterwards. Send points run in list order and reply points in reverse. Client reply
 * iteration counts down a counter held in the ClientRequestInfoImpl, so one info object carries a
 * request's progress through its send and receive points.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ReplyMessage;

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
    /**
     * A property key with this prefix names an initializer class by its suffix: the key PREFIX +
     * "a.B" loads class a.B, and the property's value is not read.
     */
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
        // Without properties no initializer can be named, so no ORBInitInfo is made and both lists
        // stay as they are.
        if (props == null) {
            return;
        }
        final List<ORBInitializer> inits = new ArrayList<>();
        // Initializers run in the iteration order of this set, not in any order written in the
        // properties.
        for (final String name : props.stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                final String cls = name.substring(PREFIX.length());
                try {
                    // Needs an accessible no-arg constructor; a class that is not an
                    // ORBInitializer fails the cast and is skipped like a missing one.
                    inits.add((ORBInitializer) load(cls).getDeclaredConstructor().newInstance());
                } catch (final Exception | LinkageError e) {
                    // LinkageError is caught too, because load initializes the class, and a
                    // failing static initializer or a missing dependency surfaces as one.
                    Trc.warn("ORBInitializer ", cls, " skipped: ", e, CLASS, "runInitializers");
                }
            }
        }
        final ORBInitInfoImpl info = new ORBInitInfoImpl(this, args);
        // Every pre_init runs before any post_init, and an initializer whose pre_init threw is
        // dropped, so its post_init is never called.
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
        // Only RuntimeException is caught below, so an Error from an initializer leaves
        // runInitializers.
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
        // Tries the thread's context loader first; a ClassNotFoundException from the fallback goes
        // to the caller, which traces it and skips the class.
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

    /** Registration order; counts the interceptors whose send_request completed. */
    public void iterateSendRequest(final ClientRequestInfoImpl info) throws ForwardRequest {
        for (final ClientRequestInterceptor i : clients) {
            i.send_request(info);
            // Counted only after send_request returns normally: if the second of three throws
            // ForwardRequest, started stays 1 and the third is not called.
            info.started++;
        }
    }

    /**
     * Reverse registration order, from the interceptors not yet called for this
     * reply; an interceptor's exception propagates.
     */
    public void iterateReceiveReply(final ClientRequestInfoImpl info) {
        while (info.remaining > 0) {
            // The index is decremented before the call, so with remaining 3 the calls go to
            // clients 2, 1, 0. An interceptor that throws is already counted as done and is not
            // called again by a later receive point on this info.
            clients.get(--info.remaining).receive_reply(info);
        }
    }

    public void iterateReceiveException(final ClientRequestInfoImpl info) throws ForwardRequest {
        while (info.remaining > 0) {
            clients.get(--info.remaining).receive_exception(info);
        }
    }

    public void iterateReceiveOther(final ClientRequestInfoImpl info) throws ForwardRequest {
        while (info.remaining > 0) {
            clients.get(--info.remaining).receive_other(info);
        }
    }

    /** Runs receive_request_service_contexts, then receive_request, on the server interceptors. */
    public void iterateReceiveRequest(final ServerRequestInfoImpl info) throws ForwardRequest {
        // All receive_request_service_contexts calls finish before any receive_request; a
        // ForwardRequest from either loop stops it, and the interceptors after it are not called.
        for (final ServerRequestInterceptor i : servers) {
            i.receive_request_service_contexts(info);
        }
        for (final ServerRequestInterceptor i : servers) {
            i.receive_request(info);
        }
    }

    /** Reverse registration order: send_reply, send_exception or send_other for the reply status. */
    public void iterateSend(final ServerRequestInfoImpl info, final int status) throws ForwardRequest {
        // Counts down from the last registered: with two interceptors, i takes 1, then 0.
        for (int i = servers.size(); --i >= 0;) {
            switch (status) {
                case ReplyMessage.NO_EXCEPTION:
                servers.get(i).send_reply(info);
                break;

                case ReplyMessage.USER_EXCEPTION:
                case ReplyMessage.SYSTEM_EXCEPTION:
                servers.get(i).send_exception(info);
                break;

                case ReplyMessage.LOCATION_FORWARD:
                servers.get(i).send_other(info);
                break;

                default:
                break;
            }
        }
    }
}

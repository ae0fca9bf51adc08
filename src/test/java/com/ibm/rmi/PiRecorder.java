/*
 * Records Portable Interceptor receive points for tests on both ends of a call. The PROPERTY key
 * makes the ORB create it, pre_init publishes it as initial reference "PiRecorder", and post_init
 * installs new instances as client and server interceptors. All state is static, so every instance
 * and both sides share one events log and one set of switches, which reset() clears between tests.
 * Client receive points log a line and then throw clientThrow once; the server context point logs
 * the context ids it finds and then throws serverThrow.
 */
package com.ibm.rmi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * An ORB initializer that registers itself as client and server interceptor:
 * it records the receive points it sees and throws what a test tells it to.
 */
public class PiRecorder extends LocalObject implements ORBInitializer, ClientRequestInterceptor, ServerRequestInterceptor {
    /**
     * Key under the standard initializer-class property prefix. By that convention only the class
     * name at the end of the key matters, so adding it to the ORB properties with any value makes
     * the ORB create a PiRecorder during init.
     */
    public static final String PROPERTY = "org.omg.PortableInterceptor.ORBInitializerClass." + PiRecorder.class.getName();
    /** Registers a second client interceptor. */
    public static final String SECOND = PROPERTY + "$Second";
    private static final int ADDED = 100;
    /**
     * Ids that receive_request_service_contexts probes, in this order. A request on echo that
     * carries contexts 6 and ADDED logs "contexts echo 6 100".
     */
    private static final int[] CONTEXT_IDS = { 1, 6, 9, 17, 1229081874, ADDED };

    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Thrown once by the next client receive point. */
    public static volatile Throwable clientThrow;
    /**
     * Unlike clientThrow it is not cleared when used, so every server request fails with it until
     * reset() or a new assignment.
     */
    public static volatile Exception serverThrow;
    /** When set, send_request and send_reply add context ADDED. */
    public static volatile boolean addContexts;
    /**
     * Last effective target seen by receive_reply; reset() leaves it as it is.
     */
    public static volatile org.omg.CORBA.Object effectiveTarget;

    public static class Second extends PiRecorder {
    }

    public static void reset() {
        events.clear();
        clientThrow = null;
        serverThrow = null;
        addContexts = false;
    }

    @Override
    public void pre_init(final ORBInitInfo info) {
        try {
            info.register_initial_reference(name(), this);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void post_init(final ORBInitInfo info) {
        try {
            // These are fresh instances, not this one; since all state is static, which instance
            // runs makes no difference.
            info.add_client_request_interceptor(new PiRecorder());
            info.add_server_request_interceptor(new PiRecorder());
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs before throwing, so the event survives the failure it causes. Clearing clientThrow
     * right after reading it makes the failure hit only the next client receive point.
     */
    private static void record(final String event) throws ForwardRequest {
        events.add(event);
        final Throwable t = clientThrow;
        clientThrow = null;
        raise(t);
    }

    /**
     * Rethrows t without wrapping, so a receive point can raise a system exception, an Error or a
     * ForwardRequest; null throws nothing.
     */
    private static void raise(final Throwable t) throws ForwardRequest {
        if (t instanceof ForwardRequest) {
            throw (ForwardRequest) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t != null) {
            throw (Error) t;
        }
    }

    @Override
    public void receive_reply(final ClientRequestInfo ri) {
        try {
            effectiveTarget = ri.effective_target();
            // receive_reply may not throw ForwardRequest, so one taken from clientThrow arrives
            // wrapped. A successful echo whose reply carries both contexts logs "reply echo 0
            // codebase added".
            record("reply " + ri.operation() + " " + ri.reply_status() + (has(ri, 6) ? " codebase" : "") + (has(ri, ADDED) ? " added" : ""));
        } catch (final ForwardRequest e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean has(final ClientRequestInfo ri, final int id) {
        try {
            // The standard raises BAD_PARAM when the reply has no context with this id, so
            // reaching the return means the context is present.
            ri.get_reply_service_context(id);
            return true;
        } catch (final BAD_PARAM e) {
            return false;
        }
    }

    @Override
    public void receive_exception(final ClientRequestInfo ri) throws ForwardRequest {
        record("exception " + ri.operation() + " " + ri.reply_status() + " " + ri.received_exception_id());
    }

    @Override
    public void receive_other(final ClientRequestInfo ri) throws ForwardRequest {
        // forward_reference is readable only when the status is LOCATION_FORWARD (otherwise the
        // ORB raises BAD_INV_ORDER), hence the status check first.
        final String forward = ri.reply_status() == org.omg.PortableInterceptor.LOCATION_FORWARD.value ? " forward " + ri.forward_reference() : "";
        record("other " + ri.operation() + " " + ri.reply_status() + forward);
    }

    @Override
    public void receive_request_service_contexts(final ServerRequestInfo ri) throws ForwardRequest {
        final StringBuilder ids = new StringBuilder("contexts " + ri.operation());
        for (final int id : CONTEXT_IDS) {
            try {
                ri.get_request_service_context(id);
                ids.append(' ').append(id);
            } catch (final BAD_PARAM e) {
                // not in this request
            }
        }
        // Logged before raising, so the arrival is recorded even when serverThrow rejects the
        // request.
        events.add(ids.toString());
        raise(serverThrow);
    }

    @Override
    public String name() {
        return "PiRecorder";
    }

    @Override
    public void destroy() {
    }

    @Override
    public void send_request(final ClientRequestInfo ri) {
        if (addContexts) {
            // With replace false, a second addition of the same id to one request raises
            // BAD_INV_ORDER instead of overwriting. Receivers test only for the context's
            // presence, not its one-byte body.
            ri.add_request_service_context(new ServiceContext(ADDED, new byte[] { 1 }), false);
        }
    }

    @Override
    public void send_poll(final ClientRequestInfo ri) {
    }

    @Override
    public void receive_request(final ServerRequestInfo ri) {
    }

    @Override
    public void send_reply(final ServerRequestInfo ri) {
        if (addContexts) {
            ri.add_reply_service_context(new ServiceContext(ADDED, new byte[] { 1 }), false);
        }
    }

    @Override
    public void send_exception(final ServerRequestInfo ri) {
    }

    @Override
    public void send_other(final ServerRequestInfo ri) {
    }
}

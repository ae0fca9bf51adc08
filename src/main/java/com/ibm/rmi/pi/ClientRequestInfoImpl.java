/*
 * Gives client interceptors a view of one outgoing request. Request fields come from
 * ClientRequestImpl. The outcome comes from setReply, setException and setLocationForward, and
 * each replaces status, exception and forward together. Contexts an interceptor adds are kept by
 * id, apart from the request, and withAddedContexts merges them into the header. The started and
 * remaining counters are left to the code that calls the interceptors; setReply resets remaining
 * to started for each reply.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.rmi.iiop.ClientRequestImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * The ClientRequestInfo of one request.
 */
public class ClientRequestInfoImpl extends LocalObject implements ClientRequestInfo {
    private final ClientRequestImpl request;
    /**
     * Null until setReply is called, and it stays null for a one-way or failed send, which makes
     * get_reply_service_context throw BAD_PARAM.
     */
    private ClientResponse reply;
    private String userExceptionId;
    private Throwable exception;
    private org.omg.CORBA.Object forward;
    /**
     * Starts as SUCCESSFUL, so before any outcome is set, reply_status reports success.
     */
    private short status = SUCCESSFUL.value;
    /** Contexts added by send_request, by id; they go into the request header. */
    private final Map<Integer, com.ibm.CORBA.iiop.ServiceContext> added = new LinkedHashMap<>();
    /** How many interceptors completed send_request; the receive points of a reply start there. */
    int started;
    /** How many of those are not yet called for this reply. */
    int remaining;

    public ClientRequestInfoImpl(final ClientRequestImpl request) {
        this.request = request;
    }

    /** The reply (null for a one-way or a failed send); the outcome is SUCCESSFUL until set otherwise. */
    public void setReply(final ClientResponse response) {
        reply = response;
        // The id is kept only for a user exception reply, and any earlier exception and forward
        // are cleared.
        userExceptionId = response != null && response.isUserException() ? response.peekUserExceptionId() : null;
        set(SUCCESSFUL.value, null, null);
        remaining = started;
    }

    /**
     * Anything that is not a SystemException counts as a user exception, RuntimeExceptions
     * included.
     */
    public void setException(final Throwable exception) {
        set(exception instanceof SystemException ? SYSTEM_EXCEPTION.value : USER_EXCEPTION.value, exception, null);
    }

    /** @param forward the target, or null for the forward IOR of the reply */
    public void setLocationForward(final org.omg.CORBA.Object forward) {
        set(LOCATION_FORWARD.value, null, forward);
    }

    private void set(final short status, final Throwable exception, final org.omg.CORBA.Object forward) {
        this.status = status;
        this.exception = exception;
        this.forward = forward;
    }

    /** @return the contexts, then those added by send_request */
    public com.ibm.CORBA.iiop.ServiceContext[] withAddedContexts(final com.ibm.CORBA.iiop.ServiceContext[] contexts) {
        return join(contexts, added);
    }

    static com.ibm.CORBA.iiop.ServiceContext[] join(final com.ibm.CORBA.iiop.ServiceContext[] contexts, final Map<Integer, com.ibm.CORBA.iiop.ServiceContext> added) {
        // The given contexts come first, then the added ones in the order their ids were first
        // added; in a LinkedHashMap, replacing a context keeps its place.
        final List<com.ibm.CORBA.iiop.ServiceContext> all = new ArrayList<>(Arrays.asList(contexts));
        all.addAll(added.values());
        return all.toArray(new com.ibm.CORBA.iiop.ServiceContext[0]);
    }

    /** Adds sc by its id; BAD_INV_ORDER (minor 15) if the id is there and replace is false. */
    static void add(final Map<Integer, com.ibm.CORBA.iiop.ServiceContext> added, final ServiceContext sc, final boolean replace) {
        // With replace true, an existing id is overwritten; with replace false, a second add of
        // the same id throws and leaves the first in place.
        if (!replace && added.containsKey(sc.context_id)) {
            throw new BAD_INV_ORDER(15, CompletionStatus.COMPLETED_NO);
        }
        // The IOP context is converted to the ORB's own ServiceContext type, which the header
        // writer uses.
        added.put(sc.context_id, com.ibm.CORBA.iiop.ORB.createServiceContext(sc.context_id, sc.context_data));
    }

    /** @return the IOP context for id, BAD_PARAM (minor 26) if sc is null */
    static ServiceContext toIOP(final com.ibm.CORBA.iiop.ServiceContext sc, final int id) {
        if (sc == null) {
            throw new BAD_PARAM("no service context " + id, 26, CompletionStatus.COMPLETED_NO);
        }
        // A new IOP ServiceContext is built from the id and data of the ORB's one.
        return new ServiceContext(sc.getId(), sc.getContextData());
    }

    @Override
    public int request_id() {
        return request.getRequestId();
    }

    @Override
    public String operation() {
        return request.getOperation();
    }

    @Override
    public boolean response_expected() {
        return !request.isOneWay();
    }

    @Override
    public short reply_status() {
        return status;
    }

    @Override
    public org.omg.CORBA.Object target() {
        return request.getTarget();
    }

    @Override
    public org.omg.CORBA.Object effective_target() {
        return request.getORB().iorToObject(request.getIOR());
    }

    @Override
    public String received_exception_id() {
        // Asked before any exception is set, this throws BAD_INV_ORDER with minor 14, as
        // forward_reference does when the status is not LOCATION_FORWARD.
        if (exception == null) {
            throw new BAD_INV_ORDER(14, CompletionStatus.COMPLETED_NO);
        }
        if (exception instanceof SystemException) {
            // A system exception's id is built from its simple class name; for example, TRANSIENT
            // gives IDL:omg.org/CORBA/TRANSIENT:1.0.
            return "IDL:omg.org/CORBA/" + exception.getClass().getSimpleName() + ":1.0";
        }
        // For other exceptions the reply's id is used, unless there is none or the exception is a
        // RuntimeException; in those cases the Java class name is returned.
        return userExceptionId != null && !(exception instanceof RuntimeException) ? userExceptionId : exception.getClass().getName();
    }

    @Override
    public org.omg.CORBA.Object forward_reference() {
        if (status != LOCATION_FORWARD.value) {
            throw new BAD_INV_ORDER(14, CompletionStatus.COMPLETED_NO);
        }
        // When setLocationForward got no target, the reply's forwarded IOR is resolved here once
        // and cached in forward.
        if (forward == null && reply != null) {
            forward = request.getORB().iorToObject(reply.getForwardedIOR());
        }
        return forward;
    }

    @Override
    public ServiceContext get_reply_service_context(final int id) {
        return toIOP(reply == null ? null : reply.getServiceContext(id), id);
    }

    @Override
    public Parameter[] arguments() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode[] exceptions() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public String[] contexts() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public String[] operation_context() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Any result() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public short sync_scope() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Any get_slot(final int id) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public ServiceContext get_request_service_context(final int id) {
        // A context added by an interceptor takes precedence over a request context with the same
        // id; if neither exists, toIOP throws BAD_PARAM.
        return toIOP(added.containsKey(id) ? added.get(id) : request.getServiceContext(id), id);
    }

    @Override
    public TaggedProfile effective_profile() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Any received_exception() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TaggedComponent get_effective_component(final int id) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TaggedComponent[] get_effective_components(final int id) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Policy get_request_policy(final int type) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void add_request_service_context(final ServiceContext sc, final boolean replace) {
        add(added, sc, replace);
    }
}

/*
 * Exposes one received server request to server request interceptors. The request id, operation,
 * object key and incoming service contexts are read from the wrapped ServerRequestImpl, while
 * contexts that interceptors add are collected in a map. Context conversion and add/replace
 * handling are shared with ClientRequestInfoImpl, so both sides treat context ids alike. After the
 * send points run, withAddedContexts merges the collected contexts with the reply's own.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;

/**
 * The ServerRequestInfo of one received request.
 */
public class ServerRequestInfoImpl extends LocalObject implements ServerRequestInfo {
    /**
     * The request this info describes; every query reads it afresh instead of keeping copies of
     * its values.
     */
    private final ServerRequestImpl request;
    /** Contexts added by the send points, by id; they go into the reply. */
    private final Map<Integer, com.ibm.CORBA.iiop.ServiceContext> added = new LinkedHashMap<>();

    /**
     * One instance per request, because the added contexts belong to a single reply.
     */
    public ServerRequestInfoImpl(final ServerRequestImpl request) {
        this.request = request;
    }

    /** @return the contexts, then those added by the send points */
    public com.ibm.CORBA.iiop.ServiceContext[] withAddedContexts(final com.ibm.CORBA.iiop.ServiceContext[] contexts) {
        return ClientRequestInfoImpl.join(contexts, added);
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
        // Inverts the one-way flag: a one-way request expects no response.
        return !request.isOneWay();
    }

    @Override
    public byte[] object_id() {
        // Bytes of the object key the request was addressed to.
        return request.getObjectKey().getBytes();
    }

    @Override
    public ServiceContext get_request_service_context(final int id) {
        // Looks the context up by id on the request and converts it to the IOP form; the id is
        // passed along as well.
        return ClientRequestInfoImpl.toIOP(request.getServiceContext(id), id);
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
    public short reply_status() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public org.omg.CORBA.Object forward_reference() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Any get_slot(final int id) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public ServiceContext get_reply_service_context(final int id) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Any sending_exception() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public byte[] adapter_id() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public String server_id() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public String orb_id() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public String[] adapter_name() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public String target_most_derived_interface() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Policy get_server_policy(final int type) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void set_slot(final int id, final Any data) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public boolean target_is_a(final String id) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void add_reply_service_context(final ServiceContext sc, final boolean replace) {
        // Stored by context id through the same helper the client side uses, so replace has the
        // same meaning on both sides.
        ClientRequestInfoImpl.add(added, sc, replace);
    }
}

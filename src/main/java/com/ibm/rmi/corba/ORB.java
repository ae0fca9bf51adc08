/*
 * Adds the client-side hooks that delegates rely on to the standard CORBA ORB and implements the
 * dynamic invocation factories over this package's list, Any and TypeCode classes. Concrete ORBs
 * provide the transport, interceptors, retry settings and stream creation. Only primitive type
 * codes can be built, which matches AnyImpl supporting only primitive kinds and strings. Each
 * factory returns a fresh, empty object with no state shared between calls.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;

/**
 * ORB as the client delegates see it, and the dynamic invocation factories.
 * The standard operations that no job uses throw NO_IMPLEMENT.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

    public abstract ClientGIOP getClientGIOP();

    /**
     * @return the com.ibm.rmi.pi.InterceptorManager
     */
    public abstract Object getInterceptorManager();

    public abstract boolean getLocateRequest();

    public abstract int getRequestRetriesCount();

    public abstract int getRequestRetriesDelay();

    /**
     * @return a com.ibm.CORBA.iiop.CDRInputStream over the bytes
     */
    public abstract Object newInputStream(byte[] data, int length);

    public abstract IOR objectToIOR(org.omg.CORBA.Object obj);

    public abstract boolean useChannelFramework();

    // Dynamic invocation

    @Override
    public NVList create_list(final int count) {
        // The count is only a size hint and is ignored; the list starts empty and grows as items
        // are added.
        return new NVListImpl();
    }

    @Override
    public NamedValue create_named_value(final String name, final Any value, final int flags) {
        return new NamedValueImpl(name, value, flags);
    }

    @Override
    public ExceptionList create_exception_list() {
        return new ExceptionListImpl();
    }

    @Override
    public ContextList create_context_list() {
        return new ContextListImpl();
    }

    @Override
    public Environment create_environment() {
        return new EnvironmentImpl();
    }

    @Override
    public Any create_any() {
        // The returned Any starts as tk_null until a value or type is set.
        return new AnyImpl();
    }

    @Override
    public TypeCode get_primitive_tc(final TCKind kind) {
        // Builds a new TypeCode on each call, so two results are the same object only by chance;
        // compare them with equal, as AnyImpl.equal does.
        return new TypeCodeImpl(kind);
    }

    // Not used by this ORB

    @Override
    public Context get_default_context() {
        // Contexts are not supported, so RequestImpl keeps whatever Context it is given but sends
        // none.
        throw new NO_IMPLEMENT();
    }

    @Override
    public void send_multiple_requests_oneway(final Request[] req) {
        // Batched dynamic requests are not supported; RequestImpl.send_deferred gives each request
        // its own thread instead.
        throw new NO_IMPLEMENT();
    }

    @Override
    public void send_multiple_requests_deferred(final Request[] req) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public boolean poll_next_response() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Request get_next_response() {
        throw new NO_IMPLEMENT();
    }

    /**
     * Constructed type codes cannot be created here, so dynamic invocation through this ORB is
     * limited to the kinds AnyImpl handles.
     */
    @Override
    public TypeCode create_struct_tc(final String id, final String name, final StructMember[] members) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_union_tc(final String id, final String name, final TypeCode discriminator, final UnionMember[] members) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_enum_tc(final String id, final String name, final String[] members) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_alias_tc(final String id, final String name, final TypeCode original) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_exception_tc(final String id, final String name, final StructMember[] members) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_interface_tc(final String id, final String name) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_string_tc(final int bound) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_wstring_tc(final int bound) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_sequence_tc(final int bound, final TypeCode element) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_recursive_sequence_tc(final int bound, final int offset) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public TypeCode create_array_tc(final int length, final TypeCode element) {
        throw new NO_IMPLEMENT();
    }
}

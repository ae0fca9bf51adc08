package com.ibm.rmi.corba;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * A dynamic invocation request.
 */
public class RequestImpl extends org.omg.CORBA.Request {
    public RequestImpl(final ORB orb, final org.omg.CORBA.Object target, final Context ctx, final String operation, final NVList args,
            final NamedValue result, final ExceptionList exceptions, final ContextList contexts) { throw new NO_IMPLEMENT(); }

    @Override public org.omg.CORBA.Object target() { throw new NO_IMPLEMENT(); }
    @Override public String operation() { throw new NO_IMPLEMENT(); }
    @Override public NVList arguments() { throw new NO_IMPLEMENT(); }
    @Override public NamedValue result() { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Environment env() { throw new NO_IMPLEMENT(); }
    @Override public ExceptionList exceptions() { throw new NO_IMPLEMENT(); }
    @Override public ContextList contexts() { throw new NO_IMPLEMENT(); }
    @Override public Context ctx() { throw new NO_IMPLEMENT(); }
    @Override public void ctx(final Context c) { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Any add_in_arg() { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Any add_named_in_arg(final String name) { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Any add_inout_arg() { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Any add_named_inout_arg(final String name) { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Any add_out_arg() { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Any add_named_out_arg(final String name) { throw new NO_IMPLEMENT(); }
    @Override public void set_return_type(final org.omg.CORBA.TypeCode tc) { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Any return_value() { throw new NO_IMPLEMENT(); }
    @Override public void invoke() { throw new NO_IMPLEMENT(); }
    @Override public void send_oneway() { throw new NO_IMPLEMENT(); }
    @Override public void send_deferred() { throw new NO_IMPLEMENT(); }
    @Override public boolean poll_response() { throw new NO_IMPLEMENT(); }
    @Override public void get_response() { throw new NO_IMPLEMENT(); }
}

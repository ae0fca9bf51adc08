/*
 * Carries one dynamic invocation: target, operation, argument list, result and declared
 * exceptions. invoke and send_oneway both go through call, which marshals the in and inout
 * arguments onto the stub's request stream, sends it, and for a two-way call reads the result and
 * then the inout and out arguments back into their Anys. send_deferred runs invoke on a daemon
 * thread that poll_response and get_response observe. System and user exceptions from the stub are
 * recorded in env rather than thrown to the caller.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A dynamic invocation request. Failures are reported in env(), never thrown.
 */
public class RequestImpl extends org.omg.CORBA.Request {
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private Context ctx;
    private final String operation;
    private final NVList args;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env;
    /**
     * Set only by send_deferred; poll_response and get_response use this thread.
     */
    private Thread deferred;

    public RequestImpl(final ORB orb, final org.omg.CORBA.Object target, final Context ctx, final String operation, final NVList args,
            final NamedValue result, final ExceptionList exceptions, final ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Missing lists are replaced by empty ones so that marshal and the add_ methods never see
        // null.
        this.args = args != null ? args : orb.create_list(0);
        if (result != null) {
            this.result = result;
        } else {
            this.result = orb.create_named_value("", orb.create_any(), 0);
            // Runs after result is assigned because set_return_type writes into result's Any; the
            // void return type makes call skip reading a return value.
            set_return_type(orb.get_primitive_tc(TCKind.tk_void));
        }
        this.exceptions = exceptions != null ? exceptions : orb.create_exception_list();
        this.contexts = contexts != null ? contexts : orb.create_context_list();
        env = orb.create_environment();
    }

    @Override
    public org.omg.CORBA.Object target() {
        return target;
    }

    @Override
    public String operation() {
        return operation;
    }

    @Override
    public NVList arguments() {
        return args;
    }

    @Override
    public NamedValue result() {
        return result;
    }

    @Override
    public Environment env() {
        return env;
    }

    @Override
    public ExceptionList exceptions() {
        return exceptions;
    }

    @Override
    public ContextList contexts() {
        return contexts;
    }

    @Override
    public Context ctx() {
        return ctx;
    }

    @Override
    public void ctx(final Context c) {
        ctx = c;
    }

    @Override
    public Any add_in_arg() {
        return add_named_in_arg("");
    }

    @Override
    public Any add_named_in_arg(final String name) {
        // The returned Any is the one stored in the list, so whatever the caller inserts into it
        // is what marshal writes.
        return args.add_item(name, ARG_IN.value).value();
    }

    @Override
    public Any add_inout_arg() {
        return add_named_inout_arg("");
    }

    @Override
    public Any add_named_inout_arg(final String name) {
        return args.add_item(name, ARG_INOUT.value).value();
    }

    @Override
    public Any add_out_arg() {
        return add_named_out_arg("");
    }

    @Override
    public Any add_named_out_arg(final String name) {
        return args.add_item(name, ARG_OUT.value).value();
    }

    @Override
    public void set_return_type(final org.omg.CORBA.TypeCode tc) {
        // Resets the result Any's value along with its type, per AnyImpl.type.
        result.value().type(tc);
    }

    @Override
    public Any return_value() {
        return result.value();
    }

    @Override
    public void invoke() {
        call(true);
    }

    @Override
    public void send_oneway() {
        call(false);
    }

    @Override
    public boolean poll_response() {
        return !deferred.isAlive();
    }

    @Override
    public void send_deferred() {
        // The thread runs invoke, so the outcome lands in result, the argument Anys and env
        // exactly as for a synchronous call.
        deferred = new Thread(this::invoke, "DII " + operation);
        deferred.setDaemon(true);
        deferred.start();
    }

    @Override
    public void get_response() {
        try {
            deferred.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the response may still be
            // incomplete when this returns.
            Thread.currentThread().interrupt();
        }
    }

    /** Sends the request, remarshalling when told to, and reads the reply if one is expected. */
    private void call(final boolean responseExpected) {
        final ObjectImpl stub = (ObjectImpl) target;
        while (true) {
            try {
                // A fresh request stream is taken on each pass, so after a RemarshalException the
                // arguments are written again from the start.
                final OutputStream out = stub._request(operation, responseExpected);
                marshal(out, null);
                final InputStream in = stub._invoke(out);
                if (responseExpected) {
                    final Any r = result.value();
                    // The return value is read before the arguments because a GIOP reply body
                    // carries the result first, then the inout and out values in order.
                    if (r.type().kind().value() != TCKind._tk_void) {
                        r.read_value(in, r.type());
                    }
                    marshal(null, in);
                }
                return;
            } catch (RemarshalException e) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4104L, this, "call", "remarshal", operation);
                }
            } catch (ApplicationException e) {
                // The reply body of the user exception is not read; only its repository id is
                // placed in an Any as a string and reported through UnknownUserException.
                final Any id = orb.create_any();
                id.insert_string(e.getId());
                env.exception(new UnknownUserException(id));
                return;
            } catch (SystemException e) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "call", e);
                }
                env.exception(e);
                return;
            }
        }
    }

    /** Writes the in and inout arguments to out, or reads the inout and out arguments from in. */
    private void marshal(final OutputStream out, final InputStream in) {
        try {
            for (int i = 0; i < args.count(); i++) {
                final NamedValue nv = args.item(i);
                final Any a = nv.value();
                // Exactly one of out and in is non-null per call, so each pass either writes or
                // reads, never both.
                if (out != null && nv.flags() != ARG_OUT.value) {
                    a.write_value(out);
                } else if (in != null && nv.flags() != ARG_IN.value) {
                    a.read_value(in, a.type());
                }
            }
        } catch (Bounds e) {
            // Bounds cannot arise while i stays below count, so it is turned into an INTERNAL
            // system exception.
            throw new INTERNAL(e.toString());
        }
    }
}

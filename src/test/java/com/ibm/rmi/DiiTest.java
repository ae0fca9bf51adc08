/*
 * Drives the servant through the client ORB's dynamic invocation interface. Each Request is built
 * one argument at a time and sent with invoke, send_oneway or send_deferred. Its result, out
 * arguments and exception are then read back from that same Request. Every test calls start first,
 * so that stub and client exist before any request is made.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;

/**
 * Issue "Dynamic invocation (DII)".
 */
public class DiiTest extends OrbFixture {

    /**
     * Every servant operation reads a string first, so the helper always adds that in argument
     * before the caller appends others. The return type is set before sending so the reply can be
     * read into return_value.
     */
    private Request request(final String op, final String arg, final TCKind returns) {
        final Request r = stub._request(op);
        r.add_in_arg().insert_string(arg);
        r.set_return_type(client.get_primitive_tc(returns));
        return r;
    }

    @Test
    public void callWithSeveralArgumentKindsReadsResultAndOutArguments() {
        start();
        final Request r = request("dii", "s", TCKind.tk_long);
        // The servant doubles this long and adds one to the inout short, so 21 and 4 come back as
        // 42 and 5.
        r.add_in_arg().insert_long(21);
        final Any inout = r.add_inout_arg();
        inout.insert_short((short) 4);
        final Any out = r.add_out_arg();
        // An out argument carries no value, so its type is set here to tell the request how to
        // read the boolean from the reply.
        out.type(client.get_primitive_tc(TCKind.tk_boolean));
        r.invoke();
        assertNull(r.env().exception());
        assertEquals(42, r.return_value().extract_long());
        assertEquals(5, inout.extract_short());
        assertTrue(out.extract_boolean());

        final Any hi = client.create_any();
        hi.insert_string("hi");
        final NVList args = client.create_list(1);
        args.add_value("arg", hi, ARG_IN.value);
        // With the NVList form the reply is read into this NamedValue, so its type must be string
        // before invoke.
        final NamedValue result = client.create_named_value("result", client.create_any(), 0);
        result.value().type(client.get_primitive_tc(TCKind.tk_string));
        stub._create_request(null, "echo", args, result).invoke();
        assertEquals("hi", result.value().extract_string());

        // A oneway call gets no reply, so the test waits on the servant's latch, at most ten
        // seconds, to see that the call arrived.
        request("oneway", "o", TCKind.tk_void).send_oneway();
        try {
            assertTrue(servant.oneway.await(10, TimeUnit.SECONDS));
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void exceptionRepliesAreReportedInTheEnvironment() {
        start();
        final Request system = request("system", "bad", TCKind.tk_string);
        // Under the DII an exception reply is not thrown: invoke stores it in the request's
        // environment, where both system and user exceptions are checked.
        system.invoke();
        assertTrue(system.env().exception() instanceof BAD_PARAM);
        final Request user = request("user", "u", TCKind.tk_string);
        user.invoke();
        assertTrue(user.env().exception() instanceof UnknownUserException);
    }

    @Test
    public void deferredCallIsPolledThenCollected() throws Exception {
        start();
        // The servant sleeps 300 ms before answering. So poll_response is still false right after
        // send_deferred, get_response blocks until the reply is in, and then poll_response turns
        // true.
        final Request r = request("sleep", "300", TCKind.tk_string);
        r.send_deferred();
        assertFalse(r.poll_response());
        r.get_response();
        assertTrue(r.poll_response());
        assertEquals("300", r.return_value().extract_string());
    }
}

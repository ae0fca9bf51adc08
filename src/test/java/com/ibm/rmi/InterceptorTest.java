/*
 * Runs calls with portable interceptors installed through the recorder's property on the client,
 * the server or both. It asserts on what the recorder logs and on how a throw or forward from an
 * interceptor changes the call's outcome. Recorder state is static and shared by every ORB in the
 * JVM, so it is reset before each test.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.ws.orb.lsd.LocationServiceDaemon;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Issue "Portable interceptors".
 */
public class InterceptorTest extends OrbFixture {

    /**
     * The recorder's events and planned throws are static, so without this reset one test's
     * leftovers would change the next test's assertions.
     */
    @Before
    public void reset() {
        PiRecorder.reset();
    }

    /**
     * Like the fixture's call, but returns the SystemException. A user exception or a normal
     * return fails the test.
     */
    private static SystemException fails(final org.omg.CORBA.portable.ObjectImpl target, final String op, final String arg) {
        try {
            call(target, op, arg);
        } catch (final SystemException e) {
            return e;
        } catch (final ApplicationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void receivePointsSeeReplyExceptionsAndOther() throws Exception {
        // The server gets the location service plugin, used at the end of this test to register a
        // forward. Only the client ORB installs the recorder.
        start(new String[] { "LSDPlugin", LocationServiceDaemon.class.getName() }, PiRecorder.PROPERTY, "");
        call(stub, "echo", "a");
        fails(stub, "system", "bad");
        try {
            call(stub, "user", "u");
            fail();
        } catch (final ApplicationException e) {
            // recorded below
        }
        final OutputStream out = stub._request("oneway", false);
        out.write_string("o");
        stub._invoke(out);
        assertTrue(servant.oneway.await(10, TimeUnit.SECONDS));
        // One event per receive point and call, in order: a normal reply, a system and a user
        // exception, and the oneway that ends at the "other" point.
        assertEquals(Arrays.asList("reply echo 0 codebase", "exception system 1 IDL:omg.org/CORBA/BAD_PARAM:1.0", "exception user 2 IDL:test/Oops:1.0",
                "other oneway 0"), PiRecorder.events);

        PiRecorder.events.clear();
        final ORB direct = orb();
        final Servant target = new Servant();
        direct.connect(target);
        ((LocationServiceDaemon) ((com.ibm.rmi.iiop.ORB) server).getLSDPlugin()).register(
                IOR.destringify((com.ibm.rmi.iiop.ORB) server, server.object_to_string(servant)).getObjectKey().getBytes(),
                IOR.destringify((com.ibm.rmi.iiop.ORB) server, direct.object_to_string(target)));
        call(stub, "echo", "f");
        assertEquals(2, PiRecorder.events.size());
        assertTrue(PiRecorder.events.get(0), PiRecorder.events.get(0).startsWith("other echo 3 forward "));
        assertEquals("reply echo 0 codebase", PiRecorder.events.get(1));
    }

    @Test
    public void interceptorExceptionsReplaceTheOutcome() throws Exception {
        start(new String[0], PiRecorder.PROPERTY, "");
        // A planned client-side throw replaces the reply's outcome. The completion status stays
        // that of the reply, COMPLETED_YES, not the COMPLETED_NO given here.
        PiRecorder.clientThrow = new NO_PERMISSION("pi", 7, CompletionStatus.COMPLETED_NO);
        SystemException e = fails(stub, "system", "bad");
        assertTrue(e instanceof NO_PERMISSION);
        assertEquals(CompletionStatus.COMPLETED_YES, e.completed);

        PiRecorder.clientThrow = new NO_PERMISSION("pi", 7, CompletionStatus.COMPLETED_NO);
        e = fails(stub, "user", "u");
        assertTrue(e instanceof NO_PERMISSION);
        assertEquals(CompletionStatus.COMPLETED_YES, e.completed);

        // A Throwable that is not a SystemException becomes UNKNOWN with this minor code and
        // COMPLETED_MAYBE.
        PiRecorder.clientThrow = new Error("checked or error");
        e = fails(stub, "echo", "x");
        assertTrue(e instanceof UNKNOWN);
        assertEquals(1229127331, e.minor);
        assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
    }

    @Test
    public void forwardRequestSendsThisCallOnlyToTheTarget() throws Exception {
        start(new String[0], PiRecorder.PROPERTY, "");
        final ORB other = orb();
        final Servant target = new Servant();
        other.connect(target);
        final IOR located = (IOR) ((ClientDelegate) stub._get_delegate()).locatedIOR();
        // Every call that reaches the original servant now fails, so a success proves that the
        // call went elsewhere.
        servant.fail = new NO_PERMISSION();
        PiRecorder.clientThrow = new ForwardRequest(client.string_to_object(other.object_to_string(target)));
        assertEquals("x", call(stub, "echo", "x"));
        assertEquals(1, target.received.size());
        // Only the forwarded call went to the target. The next call goes back to the original and
        // fails.
        assertTrue(fails(stub, "echo", "y") instanceof NO_PERMISSION);
        assertEquals(2, servant.received.size());
        // The delegate's located IOR is the same object as before, so the forward was not
        // remembered for later calls.
        assertTrue(located == ((ClientDelegate) stub._get_delegate()).locatedIOR());
    }

    @Test
    public void serverInterceptorSeesContextsAndItsExceptionBecomesTheReply() throws Exception {
        start(new String[] { PiRecorder.PROPERTY, "" });
        call(stub, "echo", "a");
        assertTrue(PiRecorder.events.get(0).startsWith("contexts echo "));
        // This throw happens in the server interceptor before dispatch. Its exception becomes the
        // reply, and the servant keeps only the first call.
        PiRecorder.serverThrow = new NO_PERMISSION("server pi", 9, CompletionStatus.COMPLETED_NO);
        final SystemException e = fails(stub, "echo", "b");
        assertTrue(e instanceof NO_PERMISSION);
        assertEquals(9, e.minor);
        assertEquals(1, servant.received.size());
    }

    @Test
    public void initializerRegistersAnInitialReference() throws Exception {
        start(new String[0], PiRecorder.PROPERTY, "");
        assertTrue(client.resolve_initial_references("PiRecorder") instanceof PiRecorder);
        assertTrue(Arrays.asList(client.list_initial_services()).contains("PiRecorder"));
    }

    @Test
    public void eachInterceptorIsCalledOncePerReply() throws Exception {
        // Two interceptors are registered, yet the expected events hold one entry per reply. So
        // each reply is delivered once, not once per interceptor.
        start(new String[0], PiRecorder.PROPERTY, "", PiRecorder.SECOND, "");
        PiRecorder.clientThrow = new NO_RESOURCES("pi", 1, CompletionStatus.COMPLETED_NO);
        assertTrue(fails(stub, "echo", "a") instanceof NO_RESOURCES);
        assertEquals(Arrays.asList("reply echo 0 codebase", "exception echo 1 IDL:omg.org/CORBA/NO_RESOURCES:1.0"), PiRecorder.events);
    }

    @Test
    public void serverInterceptorForwardsTheRequest() throws Exception {
        start(new String[] { PiRecorder.PROPERTY, "" }, PiRecorder.PROPERTY, "");
        final ORB other = orb();
        final Servant target = new Servant();
        other.connect(target);
        final org.omg.CORBA.Object forward = client.string_to_object(other.object_to_string(target));
        // The server interceptor forwards to the third ORB's servant. The client resends there, so
        // the original servant never receives the call.
        PiRecorder.serverThrow = new ForwardRequest(server.string_to_object(other.object_to_string(target)));
        assertEquals("x", call(stub, "echo", "x"));
        assertEquals(Arrays.asList("echo"), target.received);
        assertEquals(0, servant.received.size());
        // The recorder's effective target must match the forward's IOR as the client sees it.
        assertTrue(forward._is_equivalent(PiRecorder.effectiveTarget));
    }

    @Test
    public void contextsAddedBySendPointsReachThePeer() throws Exception {
        start(new String[] { PiRecorder.PROPERTY, "" }, PiRecorder.PROPERTY, "");
        // Send points now add service contexts, and the recorded events show that the server and
        // the client each received the other's.
        PiRecorder.addContexts = true;
        call(stub, "echo", "a");
        assertTrue(PiRecorder.events.get(0).endsWith(" 100"));
        assertEquals("reply echo 0 codebase added", PiRecorder.events.get(1));
    }
}

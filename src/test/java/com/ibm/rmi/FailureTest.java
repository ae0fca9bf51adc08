/*
 * Checks how a two-way call ends when the servant throws, when the server is unreachable, silent
 * or closes its socket, and when the request times out or is interrupted. Most tests use the
 * fixture's loopback pair. Others build a stub whose IOR points at a bare ServerSocket that never
 * speaks GIOP, or write raw GIOP bytes to the server's port. Failures are caught by callFails and
 * checked for class, minor code and completion status.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.UnknownException;

/**
 * Issue "Exceptions, retries, timeouts and lost connections on a call".
 */
public class FailureTest extends OrbFixture {

    /** A stub of the ORB whose IOR points at a socket that accepts and never answers. */
    private static ObjectImpl silentStub(final org.omg.CORBA.ORB orb, final ServerSocket silent) {
        // The profile names GIOP 1.2 and the given socket's port, with a one-byte object key.
        // Turning the IOR into a string and back gives a stub of the given ORB, so that ORB's
        // properties (timeouts, retries) govern the call.
        final Profile p = new Profile((byte) 1, (byte) 2, "localhost", silent.getLocalPort(), new com.ibm.rmi.iiop.ObjectKey(new byte[] { 1 }), null,
                null, (short) -1, 0);
        return (ObjectImpl) orb.string_to_object(new IOR((com.ibm.rmi.iiop.ORB) orb, "IDL:test/Servant:1.0", p).stringify());
    }

    /**
     * This wraps the fixture's call and returns the SystemException it throws. A call that
     * succeeds fails the test, and any ApplicationException propagates.
     */
    private static SystemException callFails(final ObjectImpl target, final String op, final String arg) throws Exception {
        try {
            call(target, op, arg);
        } catch (final SystemException e) {
            return e;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void userExceptionComesBackAsApplicationException() throws Exception {
        start();
        try {
            call(stub, "user", "why");
            fail();
        } catch (final ApplicationException e) {
            assertEquals("IDL:test/Oops:1.0", e.getId());
            // The exception reply stream starts with the repository id, which the servant wrote
            // before its argument, so it is read once before the argument.
            assertEquals("IDL:test/Oops:1.0", e.getInputStream().read_string());
            assertEquals("why", e.getInputStream().read_string());
        }
    }

    @Test
    public void systemExceptionKeepsClassMinorAndCompletion() throws Exception {
        start();
        final SystemException e = callFails(stub, "system", "bad");
        assertTrue(e instanceof BAD_PARAM);
        assertEquals(42, e.minor);
        assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
    }

    @Test
    public void servantThrowableBecomesUnknownExceptionWithItsCause() throws Exception {
        start();
        try {
            call(stub, "throw", "boom");
            fail();
        } catch (final UnknownException e) {
            assertTrue(e.originalEx instanceof IllegalStateException);
            assertTrue(e.originalEx.getMessage().contains("boom"));
        }
        try {
            call(stub, "throw", "error");
            fail();
        } catch (final UnknownException e) {
            assertEquals(Error.class, e.originalEx.getClass());
        }
    }

    @Test
    public void retryableReplyIsRetriedUpToTheCount() throws Exception {
        // With two retries, a TRANSIENT reply makes the servant receive the call three times: the
        // first send plus two retries.
        start(new String[0], "RequestRetriesCount", "2");
        assertTrue(callFails(stub, "system", "transient") instanceof TRANSIENT);
        assertEquals(3, servant.received.size());
    }

    @Test
    public void unreachableServerEndsInTransientWithTheCause() throws Exception {
        // The socket is bound and closed again only to get a local port that nothing listens on,
        // so connecting is refused.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        final SystemException e = callFails(silentStub(orb("RequestRetriesCount", "1"), closed), "echo", "x");
        assertTrue(e instanceof TRANSIENT);
        assertEquals(1229127175, e.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        assertTrue(e.getCause() instanceof java.net.ConnectException);
    }

    @Test
    public void lostConnectionBeforeSendIsRetriedOnANewOne() throws Exception {
        start(new String[0], "RequestRetriesCount", "1");
        final ClientRequestImpl out = (ClientRequestImpl) stub._request("echo", true);
        out.write_string("again");
        // The connection is closed after the arguments are marshalled but before _invoke. With one
        // retry allowed, the request is sent again on a new connection and still echoes its
        // argument.
        out.getConnection().cleanUp();
        assertEquals("again", stub._invoke(out).read_string());

        // A new ORB pair with the client's default retry count: the same early close now ends in
        // COMM_FAILURE instead of a resend.
        start(new String[0]);
        final ClientRequestImpl out2 = (ClientRequestImpl) stub._request("echo", true);
        out2.write_string("x");
        out2.getConnection().cleanUp();
        try {
            stub._invoke(out2);
            fail();
        } catch (final COMM_FAILURE e) {
            assertEquals(0x4942F310, e.minor);
        }
    }

    @Test
    public void requestAndLocateTimeoutsAndUserInterrupt() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // The silent socket accepts but never replies, so a 200 ms request timeout ends the
            // call with this minor code.
            assertEquals(0x4942FB01, callFails(silentStub(orb("RequestTimeout", "200"), silent), "echo", "x").minor);

            // With locate requests on, the silent peer times out the locate first, and that
            // NO_RESPONSE is kept as the cause of the failure the call reports.
            final SystemException located = callFails(silentStub(orb("LocateRequest", "true", "LocateRequestTimeout", "200"), silent), "echo", "x");
            assertTrue(located.getCause() instanceof NO_RESPONSE);
            assertEquals(0x4942FB01, ((NO_RESPONSE) located.getCause()).minor);

            final ObjectImpl waiting = silentStub(orb("AllowUserInterrupt", "true"), silent);
            final Thread caller = Thread.currentThread();
            // A helper thread interrupts the waiting caller after 200 ms; with AllowUserInterrupt
            // on, the blocked call fails with its own minor code.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (final InterruptedException e) {
                }
                caller.interrupt();
            }).start();
            assertEquals(0x4942FB03, callFails(waiting, "echo", "x").minor);
            // This clears the interrupt flag left on the test thread, so it cannot disturb the
            // sockets closed next or the ORB shutdown that follows.
            Thread.interrupted();
        }
    }

    @Test
    public void peerClosingItsSocketFailsTheOutstandingCall() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            final ObjectImpl s = silentStub(orb(), silent);
            // The peer accepts the connection, holds it for 200 ms without answering, then closes
            // it. The request may already have been sent, hence COMPLETED_MAYBE.
            new Thread(() -> {
                try (Socket accepted = silent.accept()) {
                    Thread.sleep(200);
                } catch (final Exception e) {
                }
            }).start();
            final SystemException e = callFails(s, "echo", "x");
            assertTrue(e instanceof COMM_FAILURE);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
    }

    @Test
    public void closeConnectionFromTheServerMakesTheNextCallReconnect() throws Exception {
        start();
        assertEquals("a", call(stub, "echo", "a"));
        final Connection before = ((ClientRequestImpl) stub._request("echo", true)).getConnection();
        // The server connection is closed only once it is idle, so no reply is cut off. Waiting
        // for the client side to see the close makes the next call open a new connection.
        waitFor(() -> !servant.connections.get(0).isBusy());
        servant.connections.get(0).cleanUp();
        waitFor(before::isClosed);
        assertEquals("b", call(stub, "echo", "b"));
        // Each call records its server-side connection, so two distinct entries prove that the
        // second call reconnected.
        assertNotSame(servant.connections.get(0), servant.connections.get(1));
    }

    @Test
    public void messagePastMaxMinorIsAnsweredWithMessageErrorAndShortSizeClosesTheConnection() throws Exception {
        // The server accepts GIOP only up to minor 1, so the hand-written 1.2 header below is too
        // new for it.
        start(new String[] { "MaxGIOPMinor", "1" });
        final String ior = server.object_to_string(servant);
        final Profile p = IOR.destringify((com.ibm.rmi.iiop.ORB) server, ior).getIIOPProfile();
        try (Socket s = new Socket("localhost", p.getPort())) {
            final OutputStream out = s.getOutputStream();
            out.write(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, 0, 0, 0, 0, 0 });
            out.flush();
            final byte[] reply = new byte[12];
            new DataInputStream(s.getInputStream()).readFully(reply);
            // Byte 7 of a GIOP header is the message type. The server answers the 1.2 header with
            // a MessageError rather than dropping it.
            assertEquals(6, reply[7]);
        }
        try (Socket s = new Socket("localhost", p.getPort())) {
            // A GIOP 1.1 header whose size field is nearly four gigabytes. The server closes the
            // connection instead of reading it, so read sees end of stream.
            s.getOutputStream().write(new byte[] { 'G', 'I', 'O', 'P', 1, 1, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xf0 });
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void marshalFromAnOldPartnerIsRemarshalledOncePerDelegate() throws Exception {
        start();
        final Connection c = ((ClientRequestImpl) stub._request("echo", true)).getConnection();
        // The connection is marked as talking to an older ORB version. A MARSHAL reply is then
        // remarshalled and sent a second time, as the two received entries for the first call
        // show.
        c.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, (short) 0);
        assertTrue(callFails(stub, "system", "marshal") instanceof MARSHAL);
        assertEquals(Collections.nCopies(2, "system"), servant.received);
        assertTrue(callFails(stub, "system", "marshal") instanceof MARSHAL);
        // The second MARSHAL reply reaches the servant only once: the resend happens once per
        // delegate, not once per call. The connection stays the same throughout.
        assertEquals(3, servant.received.size());
        assertSame(c, ((ClientRequestImpl) stub._request("echo", true)).getConnection());
    }
}

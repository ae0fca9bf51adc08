/*
 * Sends requests and replies in GIOP 1.2 fragments and tests how the server handles fragments that
 * are late, cancelled, orphaned or cut off. The round-trip test lowers the fragment size on both
 * ORBs. The others write raw bytes to the server's port: firstFragment builds a real echo request
 * and makes it announce more fragments, and reply reads back the server's next whole message as
 * text to search for a repository id.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.RequestMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Issue "Fragmented messages".
 */
public class FragmentTest extends OrbFixture {
    /**
     * This is 5500 characters, far above the 256-byte fragment size set below, so the message must
     * be split.
     */
    private static final String BIG = "fragmented ".repeat(500);

    /** The first fragment of a 1.2 echo request whose string argument never comes. */
    private byte[] firstFragment(final int requestId) {
        final com.ibm.rmi.iiop.ORB orb = (com.ibm.rmi.iiop.ORB) client;
        final IIOPOutputStream out = new IIOPOutputStream(orb, null, (byte) 1, (byte) 2);
        final RequestMessage m = new RequestMessage((byte) 1, (byte) 2, requestId, true, new ServiceContext[0],
                IOR.destringify(orb, server.object_to_string(servant)), (short) 0, "echo");
        out.setMessage(m);
        m.write(out);
        // This is the length prefix of a 100-character string whose characters are never sent, so
        // the server waits for a following fragment.
        out.write_ulong(100);
        final byte[] b = out.toByteArray();
        // Setting bit 1 of the flags byte marks the message as having more fragments to follow.
        b[6] |= 2;
        // Only the low byte of the size field is set. This holds while the message body stays
        // under 256 bytes, as this short request does.
        b[11] = (byte) (b.length - 12);
        return b;
    }

    private static byte[] header(final int type, final int requestId) {
        return new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, (byte) type, 0, 0, 0, 4, 0, 0, 0, (byte) requestId };
    }

    private Socket raw() throws Exception {
        return new Socket("localhost", IOR.destringify((com.ibm.rmi.iiop.ORB) client, server.object_to_string(servant)).getIIOPProfile().getPort());
    }

    private static String reply(final Socket s) throws Exception {
        final InputStream in = s.getInputStream();
        final byte[] buf = new byte[512];
        int n = 0;
        final long end = System.currentTimeMillis() + 5000;
        // The loop reads until the 12-byte header and the body length given in byte 11 are in,
        // asserting the five-second deadline on each pass. ISO-8859-1 below maps each byte to one
        // character, so repository ids can be searched as text.
        while (n < 12 || n < 12 + (buf[11] & 0xff)) {
            n += in.read(buf, n, buf.length - n);
            assertTrue(System.currentTimeMillis() < end);
        }
        return new String(buf, 0, n, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void largeRequestAndReplyRoundTripInFragments() throws Exception {
        start(new String[] { "FragmentSize", "256" }, "FragmentSize", "256");
        final ClientRequestImpl out = (ClientRequestImpl) stub._request("echo", true);
        out.write_string(BIG);
        // Writing the large argument already sent the first fragment, before _invoke is called.
        assertTrue(out.isFirstFragSent());
        final IIOPInputStream in = (IIOPInputStream) stub._invoke(out);
        assertTrue(in.getMessage().isFragmentToFollow());
        assertEquals(BIG, in.read_string());

        final org.omg.CORBA.portable.OutputStream oneway = stub._request("oneway", false);
        oneway.write_string(BIG);
        stub._invoke(oneway);
        assertTrue(servant.oneway.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void missingFragmentTimesOut() throws Exception {
        // The server gives up waiting for the missing fragment after 200 ms and answers request 5
        // with a NO_RESPONSE exception.
        start(new String[] { "FragmentTimeout", "200" });
        try (Socket s = raw()) {
            s.getOutputStream().write(firstFragment(5));
            final String reply = reply(s);
            assertTrue(reply, reply.contains("IDL:omg.org/CORBA/NO_RESPONSE:1.0"));
        }
    }

    @Test
    public void cancelStopsARequestStillReadingAndOrphanFragmentsAreIgnored() throws Exception {
        start();
        try (Socket s = raw()) {
            final OutputStream out = s.getOutputStream();
            // A Fragment header for request 99, which no request owns, goes first. The server must
            // ignore it and go on to read the next message.
            out.write(header(7, 99));
            out.write(firstFragment(6));
            out.flush();
            // The pause lets the server start reading request 6 before the CancelRequest (type 2)
            // for that id arrives. The server then answers with TRANSIENT.
            Thread.sleep(200);
            out.write(header(2, 6));
            final String reply = reply(s);
            assertTrue(reply, reply.contains("IDL:omg.org/CORBA/TRANSIENT:1.0"));
        }
    }

    @Test
    public void connectionLostMidMessageFailsTheReader() throws Exception {
        start();
        try (Socket s = raw()) {
            s.getOutputStream().write(firstFragment(7));
            Thread.sleep(200);
        }
        // Closing the socket mid-message makes the servant's read of its string argument fail. The
        // servant records that failure under the exception's simple name.
        waitFor(() -> servant.received.contains("COMM_FAILURE"));
    }
}

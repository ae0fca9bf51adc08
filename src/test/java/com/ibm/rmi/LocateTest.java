/*
 * Exercises GIOP locate requests, location forwards and addressing dispositions, using the client
 * ORB's ClientGIOP directly and through ordinary calls. Forwards are set up by registering the
 * servant's object key with the server's location service plugin. The last test runs a fake server
 * that answers every locate with the same reply.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ObjectKey;
import com.ibm.ws.orb.lsd.LocationServiceDaemon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Issue "Locate requests, location forwards and addressing modes".
 */
public class LocateTest extends OrbFixture {

    private static IOR ior(final ORB orb, final org.omg.CORBA.Object obj) {
        return IOR.destringify((com.ibm.rmi.iiop.ORB) orb, orb.object_to_string(obj));
    }

    private static ClientGIOP giop(final ORB orb) {
        return ((com.ibm.rmi.iiop.ORB) orb).getClientGIOP();
    }

    @Test
    public void locateAnswersHereOrMapsAnUnknownObject() throws Exception {
        start(new String[0], "LocateRequest", "true");
        assertEquals("a", call(stub, "echo", "a"));
        final IOR here = ior(client, stub);
        // While the object is served here, locate returns the very IOR it was given rather than a
        // copy.
        assertSame(here, giop(client).locate(here, null));
        server.disconnect(servant);
        try {
            giop(client).locate(here, null);
            fail();
        } catch (final OBJECT_NOT_EXIST e) {
            assertEquals(0, e.minor); // the server's exception, in LOC_SYSTEM_EXCEPTION
        }

        // The server is capped at GIOP 1.1, so its locate reply cannot carry a system exception.
        // The client reports the unknown object under its own minor code instead.
        start(new String[] { "MaxGIOPMinor", "1" });
        server.disconnect(servant);
        try {
            giop(client).locate(ior(client, stub), null);
            fail();
        } catch (final OBJECT_NOT_EXIST e) {
            assertEquals(0x4942FC01, e.minor); // UNKNOWN_OBJECT
        }
    }

    @Test
    public void requestAndLocateForwardsMoveTheCallToTheDirectIOR() throws Exception {
        start(new String[] { "LSDPlugin", LocationServiceDaemon.class.getName() });
        final ORB direct = orb();
        final Servant target = new Servant();
        direct.connect(target);
        final IOR directIOR = ior(direct, target);
        ((LocationServiceDaemon) ((com.ibm.rmi.iiop.ORB) server).getLSDPlugin()).register(ior(server, servant).getObjectKey().getBytes(), directIOR);

        // The plain call is forwarded by the server's reply. The delegate then remembers the
        // direct IOR as its located target.
        assertEquals("x", call(stub, "echo", "x"));
        assertTrue(((ClientDelegate) stub._get_delegate()).locatedIOR().isEquivalent(directIOR));

        // A second client ORB that sends a locate request first. It is forwarded at locate time
        // and reaches the same direct servant.
        final ObjectImpl locating = (ObjectImpl) orb("LocateRequest", "true").string_to_object(server.object_to_string(servant));
        assertEquals("y", call(locating, "echo", "y"));
        assertTrue(((ClientDelegate) locating._get_delegate()).locatedIOR().isEquivalent(directIOR));
        assertEquals(2, target.received.size());
        assertTrue(servant.received.isEmpty());
    }

    @Test
    public void needsAddressingModeSwitchesTheConnectionAndRemarshals() throws Exception {
        // The server asks for addressing disposition 1. The call still succeeds after the switch,
        // and the connection keeps the disposition it was told to use.
        start(new String[] { "AddressingDisposition", "1" });
        assertEquals("a", call(stub, "echo", "a"));
        assertEquals(1, ((ClientRequestImpl) stub._request("echo", true)).getConnection().getAddressingDisposition());

        // The same switch, this time with a locate request made before the call.
        start(new String[] { "AddressingDisposition", "2" }, "LocateRequest", "true");
        assertEquals("b", call(stub, "echo", "b"));
    }

    @Test
    public void secondLocNeedsAddressingModeIsInternal() throws Exception {
        try (ServerSocket fake = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = fake.accept()) {
                    final DataInputStream in = new DataInputStream(s.getInputStream());
                    final DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // The fake server answers two locate requests, each time with the same
                    // needs-addressing-mode reply.
                    for (int i = 0; i < 2; i++) {
                        final byte[] header = new byte[12];
                        in.readFully(header);
                        final int id = in.readInt();
                        // The body length is taken from header bytes 8 to 11, big-endian. Four is
                        // subtracted for the request id already read, so the rest of the request
                        // is skipped.
                        in.skipBytes(((header[8] & 0xff) << 24 | (header[9] & 0xff) << 16 | (header[10] & 0xff) << 8 | (header[11] & 0xff)) - 4);
                        // A GIOP 1.2 LocateReply header with a 10-byte body: request id, status 5,
                        // and the two-byte disposition written below.
                        out.write(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, 4, 0, 0, 0, 10 });
                        out.writeInt(id);
                        out.writeInt(5);
                        out.writeShort(1);
                        out.flush();
                    }
                    // Holds the socket open so the client sees the replies rather than a closed
                    // connection.
                    Thread.sleep(1000);
                } catch (final Exception e) {
                }
            }).start();
            final ORB orb = orb();
            final IOR fakeIOR = new IOR((com.ibm.rmi.iiop.ORB) orb, "IDL:test/Servant:1.0", new Profile((byte) 1, (byte) 2, "localhost",
                    fake.getLocalPort(), new ObjectKey(new byte[] { 7 }), null, null, (short) -1, 0));
            try {
                // After switching once, a second demand for the addressing mode is not followed
                // again. It ends the locate with INTERNAL and this minor code.
                giop(orb).locate(fakeIOR, null);
                fail();
            } catch (final INTERNAL e) {
                assertEquals(0x4942F5B9, e.minor);
            }
        }
    }
}

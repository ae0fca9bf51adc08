/*
 * Tests what travels alongside requests and replies: which connection service contexts a client
 * sends and when, the code base exchanged in each direction, and the code sets, partner version
 * and stream format a Connection records. PiRecorder logs one event string per intercepted request
 * or reply, so most tests compare that list with an expected sequence. Connection setters are also
 * called directly to show that a negotiated value keeps its first setting.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ObjectKey;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Issue "Service contexts, code sets and code base".
 */
public class ContextTest extends OrbFixture {
    /**
     * The event for an echo request that carries all four connection contexts, listed by id.
     */
    private static final String ALL = "contexts echo 1 6 17 1229081874";

    @Before
    public void reset() {
        // PiRecorder's event list is static, so it is cleared before each test.
        PiRecorder.reset();
    }

    private Connection clientConnection() {
        // Reaches the stub's connection through a request that is built but never sent.
        return ((ClientRequestImpl) stub._request("echo", true)).getConnection();
    }

    /**
     * Builds a stub to the same host and port with the given object key, keeping the server IOR's
     * code-set component only when codeSets is true.
     */
    private ObjectImpl stubFor(final ORB orb, final byte[] key, final boolean codeSets) {
        final Profile p = IOR.destringify((com.ibm.rmi.iiop.ORB) orb, server.object_to_string(servant)).getIIOPProfile();
        final Profile q = new Profile((byte) 1, (byte) 2, p.getHost(), p.getPort(), new ObjectKey(key), codeSets ? p.getCodeSetComponentInfo() : null,
                null, (short) -1, 0);
        return (ObjectImpl) orb.string_to_object(new IOR((com.ibm.rmi.iiop.ORB) orb, "IDL:test/Servant:1.0", q).stringify());
    }

    @Test
    public void firstRequestCarriesConnectionContextsThatTheServerRecords() throws Exception {
        start(new String[] { PiRecorder.PROPERTY, "" });
        // A non-ASCII string that fits ISO 8859-1 round-trips; that is the char code set recorded
        // below.
        assertEquals("Grüße", call(stub, "echo", "Grüße"));
        call(stub, "echo", "again");
        // the first reply told the client the server's version, so it counts on cached contexts
        assertEquals(Arrays.asList(ALL, "contexts echo"), PiRecorder.events);

        // The server-side connection the servant saw on the first request.
        final Connection recorded = servant.connections.get(0);
        assertEquals(CodeSetComponentInfo.ISO_8859_1, recorded.getCharCodeSet());
        assertEquals(CodeSetComponentInfo.UTF_16, recorded.getWCharCodeSet());
        assertEquals(PartnerVersionUtil.THIS_MAJOR, recorded.getPartnerMajor());
        assertEquals(2, recorded.getStreamFormatVersion());
        // The server holds a reference equivalent to the client's own code-base servant.
        assertTrue(recorded.getCodeBaseRef().isEquivalent(((com.ibm.rmi.iiop.ORB) client).objectToIOR(
                ((com.ibm.rmi.iiop.ORB) client).getCodeBaseServant(null))));

        try {
            // An unknown key yields OBJECT_NOT_EXIST, yet the request was still intercepted and,
            // as the third event, carried only the one context.
            call(stubFor(client, "INIT".getBytes(), true), "echo", "boot");
            fail();
        } catch (final OBJECT_NOT_EXIST e) {
            assertEquals("contexts echo 1229081874", PiRecorder.events.get(2));
        }
    }

    @Test
    public void laterRequestsFollowThePolicyAndCodeSetsAreRenegotiated() throws Exception {
        start(new String[] { PiRecorder.PROPERTY, "" }, "AlwaysSendConnectionContexts", "true");
        final byte[] key = IOR.destringify((com.ibm.rmi.iiop.ORB) client, server.object_to_string(servant)).getObjectKey().getBytes();
        // Stubs without the code-set component get every context except 1, while stubs with it get
        // all four; with the policy on, each request carries them again.
        call(stubFor(client, key, false), "echo", "a");
        call(stubFor(client, key, false), "echo", "b");
        call(stub, "echo", "c");
        call(stub, "echo", "d");
        assertEquals(Arrays.asList("contexts echo 6 17 1229081874", "contexts echo 6 17 1229081874", ALL, ALL), PiRecorder.events);
    }

    @Test
    public void repliesCarryTheCodeBaseUntilNotedAndTheClientKeepsIt() throws Exception {
        // Here PiRecorder logs replies, so the events show which reply carried the code base.
        start(new String[0], PiRecorder.PROPERTY, "");
        call(stub, "echo", "a");
        call(stub, "echo", "b");
        assertEquals(Arrays.asList("reply echo 0 codebase", "reply echo 0"), PiRecorder.events);

        final Connection c = clientConnection();
        final com.ibm.CORBA.iiop.IOR codeBase = c.getCodeBaseRef();
        assertTrue(codeBase.isEquivalent(((com.ibm.rmi.iiop.ORB) server).objectToIOR(((com.ibm.rmi.iiop.ORB) server).getCodeBaseServant(null))));
        // The resolved reference is kept, so the same object is returned again.
        assertSame(codeBase, c.getCodeBaseRef());
        // The code base's profile is bound to the connection it came from.
        assertSame(c, ((Profile) codeBase.getProfile()).getConnection());

        final byte[] version = { 0, 0, 0, 7, 0, 0, 0, 0 };
        final ServiceContext partner = com.ibm.CORBA.iiop.ORB.createServiceContext(1229081874, version);
        final Connection fresh = new Connection((com.ibm.rmi.iiop.ORB) client, null, false);
        // The proxy answers getConnection with fresh and every other method with the one-element
        // context array, so consumeServiceContexts sees only the partner context.
        final Object response = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ClientResponse.class, com.ibm.CORBA.iiop.IIOPInputStream.class },
                (proxy, method, args) -> method.getName().equals("getConnection") ? fresh : new ServiceContext[] { partner });
        ((ClientDelegate) stub._get_delegate()).consumeServiceContexts((ClientResponse) response);
        assertEquals(PartnerVersionUtil.getORB11(), fresh.getPartnerMajor());
        assertEquals(0, fresh.getPartnerMinor());
        assertEquals(7, fresh.getPartnerExtended());
    }

    @Test
    public void codeBaseWaitsForTheContextThenFailsOrTakesIt() throws Exception {
        // With RequestTimeout 200, a code-base lookup that no context answers ends in MARSHAL
        // naming that time.
        start(new String[] { "SendingContextRunTimeSupported", "false" }, "RequestTimeout", "200");
        call(stub, "echo", "a");
        try {
            clientConnection().getCodeBaseRef();
            fail();
        } catch (final MARSHAL e) {
            assertTrue(e.getMessage().contains("200 ms"));
        }

        // the context's bytes delivered by another thread end the wait
        final IOR ior = IOR.destringify((com.ibm.rmi.iiop.ORB) client, server.object_to_string(servant));
        // This connection only serves to produce the encoded bytes of ior.
        final Connection source = new Connection((com.ibm.rmi.iiop.ORB) client, null, false);
        source.setCodeBaseRef(ior);
        final Connection c = clientConnection();
        final Future<com.ibm.CORBA.iiop.IOR> waiting = Executors.newSingleThreadExecutor().submit(() -> c.getCodeBaseRef());
        // Gives the waiting thread time to block before the bytes arrive.
        Thread.sleep(100);
        c.setCodeBaseRefByteArray(WsByteBufferUtils.asByteArray(source.getCodeBaseRefBytes()));
        assertTrue(ior.isEquivalent(waiting.get()));
    }

    @Test
    public void codeBaseRefAndItsBytesStayConsistent() throws Exception {
        start();
        final Connection c = clientConnection();
        final IOR ior = IOR.destringify((com.ibm.rmi.iiop.ORB) client, server.object_to_string(servant));
        c.setCodeBaseRef(ior);
        c.setCodeBaseRefBytes(c.getCodeBaseRefBytes(), false);
        assertTrue(ior.isEquivalent(c.getCodeBaseRef()));
        assertNotNull(c.getFVDCodeBase());
        // The FVD code base is made once and then reused.
        assertSame(c.getFVDCodeBase(), c.getFVDCodeBase());
        c.setCodeBaseRef(ior);
        // Setting an IOR makes getCodeBaseRef return that very object.
        assertSame(ior, c.getCodeBaseRef());
    }

    @Test
    public void negotiatedValuesKeepTheirFirstSetting() {
        final Connection c = new Connection((com.ibm.rmi.iiop.ORB) orb(), null, false);
        c.setPartnerVersion((short) 1, (short) 2, (short) 3);
        c.setPartnerVersion((short) 4, (short) 5, (short) 6);
        c.setCodeSets(CodeSetComponentInfo.UTF_8, CodeSetComponentInfo.UTF_16);
        c.setCodeSets(CodeSetComponentInfo.ISO_8859_1, 0);
        c.setStreamFormatVersion((byte) 1);
        c.setStreamFormatVersion((byte) 2);
        // Each value is the one from the first call; the second calls changed nothing.
        assertEquals(Arrays.asList(1, 2, 3, CodeSetComponentInfo.UTF_8, CodeSetComponentInfo.UTF_16, 1), Arrays.asList((int) c.getPartnerMajor(),
                (int) c.getPartnerMinor(), (int) c.getPartnerExtended(), c.getCharCodeSet(), c.getWCharCodeSet(), (int) c.getStreamFormatVersion()));
    }

    @Test
    public void theServersCallToTheClientsCodeBaseComesBackOverTheConnection() throws Exception {
        start();
        call(stub, "echo", "a");
        // The slow call keeps a request outstanding while the server calls the client's code base,
        // and that call must still come back over the connection.
        final Future<String> slow = Executors.newSingleThreadExecutor().submit(() -> call(stub, "sleep", "300"));
        assertFalse(((ObjectImpl) servant.connections.get(0).getFVDCodeBase())._non_existent());
        assertEquals("300", slow.get());
    }

    @Test
    public void narrowCharactersOutsideTheCodeSetAreRefused() throws Exception {
        start();
        try {
            // These characters are outside the negotiated narrow code set, so marshalling is
            // refused with DATA_CONVERSION.
            call(stub, "echo", "日本語");
            fail();
        } catch (final DATA_CONVERSION e) {
            // A later call still succeeds, so the refusal leaves the stub usable.
            assertEquals("Grüße", call(stub, "echo", "Grüße"));
        }
    }
}

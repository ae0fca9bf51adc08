/*
 * Exercises the transport options. These are channel-framework mode on one or both sides
 * (including fragment joining, one-way calls and peer loss), the server work queue, the client
 * connection pool with multiplicity, and closing idle versus busy connections. clientConnection
 * exposes the Connection the pool gives a new request, and callInBackground keeps a call running
 * while the test thread inspects the connection.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.ws.orb.channel.ChannelConnectionContext;


import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.portable.OutputStream;

/**
 * Issue "Channel-framework mode, connection pool and work queue".
 */
public class TransportTest extends OrbFixture {

    private Connection clientConnection() {
        // The request is opened only to see which Connection it was given; it is never invoked.
        return ((ClientRequestImpl) stub._request("echo", true)).getConnection();
    }

    private Thread callInBackground(final String op, final String arg) {
        final Thread t = new Thread(() -> {
            try {
                call(stub, op, arg);
            } catch (final Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
        t.start();
        return t;
    }

    @Test
    public void channelFrameworkCarriesTheCall() throws Exception {
        start(new String[] { "UseChannelFramework", "true" }, "UseChannelFramework", "true");
        assertEquals("cfw", call(stub, "echo", "cfw"));
        assertEquals("again", call(stub, "echo", "again"));
        final Connection c = clientConnection();
        final ChannelConnectionContext ctx = (ChannelConnectionContext) c.getGiopConnCtx();
        // Each of the two finished calls destroys its call link once, so the count reaches 2. It
        // is polled because the count can trail the reply.
        waitFor(() -> ctx.getDestroyCount() == 2);
        // The Connection's busy flag is expected to follow its channel context's.
        assertEquals(ctx.isBusy(), c.isBusy());
        assertFalse(c.isPostInitialRequestContexts());
        assertEquals(PartnerVersionUtil.THIS_MAJOR, c.getPartnerMajor()); // from the profile data
    }

    @Test
    public void channelFrameworkJoinsAPlainPeersFragments() throws Exception {
        final String big = "f".repeat(51200);
        // First a plain server talks to a channel client, then the reverse. The channel side thus
        // joins fragments once in a reply and once in a request.
        start(new String[0], "UseChannelFramework", "true");
        assertEquals(big, call(stub, "echo", big));
        start(new String[] { "UseChannelFramework", "true" }, "RequestTimeout", "5000");
        assertEquals(big, call(stub, "echo", big));
    }

    @Test
    public void oneWayLeavesTheChannelConnectionIdle() throws Exception {
        start(new String[] { "UseChannelFramework", "true" }, "UseChannelFramework", "true");
        // false asks for no reply, so the context neither counts the message as in flight nor
        // waits for it, and the connection is idle right after the invoke.
        final OutputStream out = stub._request("oneway", false);
        out.write_string("1");
        stub._invoke(out);
        assertFalse(clientConnection().isBusy());
    }

    @Test(expected = COMM_FAILURE.class)
    public void waitingChannelCallFailsWhenThePeerGoesAway() throws Exception {
        // The 5000 ms timeout exceeds the servant's 2000 ms sleep, so the expected COMM_FAILURE
        // comes from the server shutting down mid-call, not from a timeout.
        start(new String[] { "UseChannelFramework", "true" }, "UseChannelFramework", "true", "RequestTimeout", "5000");
        new Thread(() -> {
            // Shuts the server down only once the servant has the request, so the client is
            // already waiting for the reply.
            while (servant.received.isEmpty()) {
                Thread.yield();
            }
            server.shutdown(false);
        }).start();
        call(stub, "sleep", "2000");
    }

    @Test
    public void workQueueRunsRequestsOnPoolThreads() throws Exception {
        start(new String[] { "UseWorkQueue", "true" });
        assertEquals("queued", call(stub, "echo", "queued"));
        // The thread name shows that a pool thread of the work queue ran the servant.
        assertEquals("ORB worker", servant.threads.get(0).getName());
    }

    @Test
    public void connectionMultiplicitySpreadsConcurrentRequestsAndGivesThemBack() throws Exception {
        start(new String[0], "ConnectionMultiplicity", "2");
        final ClientRequestImpl first = (ClientRequestImpl) stub._request("echo", true);
        final ClientRequestImpl second = (ClientRequestImpl) stub._request("echo", true);
        final ClientRequestImpl third = (ClientRequestImpl) stub._request("echo", true);
        // With multiplicity 2, the first two open requests get different connections and the third
        // shares one of them.
        assertNotSame(first.getConnection(), second.getConnection());
        assertTrue(third.getConnection() == first.getConnection() || third.getConnection() == second.getConnection());
        for (final ClientRequestImpl r : new ClientRequestImpl[] { first, second, third }) {
            r.write_string("pooled");
            assertEquals("pooled", stub._invoke(r).read_string());
        }
        // Once all three replies are read, neither connection is in use and the free list holds
        // two entries again.
        assertEquals(0, first.getConnection().getUsage() + second.getConnection().getUsage());
        assertEquals(2, first.getConnection().getFreeList().size());
    }

    @Test
    public void idleConnectionIsCleanedUpAndABusyOneRefuses() throws Exception {
        start();
        final Thread slow = callInBackground("sleep", "500");
        // Gives the background call time to reach its 500 ms sleep, so the connection is busy when
        // cleanUp is tried.
        Thread.sleep(200);
        final Connection c = clientConnection();
        try {
            c.cleanUp();
            fail();
        } catch (final Exception e) {
            assertEquals("Connection is busy", e.getMessage());
        }
        slow.join();
        // The busy flag can clear a little after join returns, so the test waits for it before
        // cleaning up.
        while (c.isBusy()) {
            Thread.sleep(10);
        }
        final int localPort = c.getLocalPort();
        final int remotePort = c.getRemotePort();
        // On a plain socket connection, the connection data is the socket itself.
        assertSame(c.getSocket(), c.getConnectionData());
        assertTrue(c.getConnectionParameterString().contains(String.valueOf(localPort)));
        assertEquals(c.getSocket().getPort(), remotePort);
        c.cleanUp();
        assertTrue(c.isClosed());
        // Ports and host stay readable after the close.
        assertEquals(localPort, c.getLocalPort());
        assertEquals(remotePort, c.getRemotePort());
        assertEquals("localhost", c.getRemoteHost().replace("127.0.0.1", "localhost"));
    }
}

/*
 * Checks the workload-management and monitoring plug-ins that ORB properties install. It covers
 * WLM failover to another cluster member on a refused connection or a not-completed TRANSIENT, a
 * location forward kept in the PI Current, and PMI counters on both ORBs. Stringified references
 * are turned back into IOR objects of the client ORB, so the member that answered can be compared
 * with isEquivalent.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.ws.orb.lsd.LocationServiceDaemon;
import com.ibm.ws.orb.pmi.CountingPMIPlugin;
import com.ibm.ws.orb.wlm.ClusterWLMPlugin;

import java.net.ServerSocket;

import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Issue "Workload-management and performance-monitor plug-ins".
 */
public class PluginTest extends OrbFixture {

    private static IOR ior(final ORB orb, final String s) {
        return IOR.destringify((com.ibm.rmi.iiop.ORB) orb, s);
    }

    private ORB wlmClient() {
        return orb("WLMPlugin", ClusterWLMPlugin.class.getName());
    }

    private static ClusterWLMPlugin wlm(final ORB orb) {
        return (ClusterWLMPlugin) ((com.ibm.CORBA.iiop.ORB) orb).getWLMPlugin();
    }

    @Test
    public void wlmRoutesAroundAnUnreachableMemberOrIsRefused() throws Exception {
        start();
        final String good = server.object_to_string(servant);
        final ORB refused = wlmClient();
        assertEquals("a", call((ObjectImpl) refused.string_to_object(good), "echo", "a"));
        // No cluster was set on this client, so the plug-in recorded no answering member and
        // getLastAnswered stays null.
        assertNull(wlm(refused).getLastAnswered());

        // Binding port 0 and then closing the socket gives a port that was just free, so a
        // connection there is expected to be refused.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        final ORB c = wlmClient();
        // Uses the same object key as the live servant and differs only in the port, so either
        // member could serve the call.
        final String dead = new IOR((com.ibm.rmi.iiop.ORB) c, "IDL:test/Servant:1.0", new Profile((byte) 1, (byte) 2, "localhost", closed.getLocalPort(),
                ior(c, good).getObjectKey(), null, null, (short) -1, 0)).stringify();
        // The dead member comes first, so the call on it fails to connect and the plug-in must
        // retry on good.
        wlm(c).setCluster(ior(c, dead), ior(c, good));
        assertEquals("b", call((ObjectImpl) c.string_to_object(dead), "echo", "b"));
        assertTrue(wlm(c).getLastAnswered().isEquivalent(ior(c, good)));
    }

    @Test
    public void wlmMovesAFailedReplyToTheNextMember() throws Exception {
        start();
        final ORB other = orb();
        final Servant second = new Servant();
        other.connect(second);
        // COMPLETED_NO tells the client that the request did not run, which lets the plug-in
        // resend it to the next member.
        servant.fail = new TRANSIENT("first member down", 1, CompletionStatus.COMPLETED_NO);
        final ORB c = wlmClient();
        final String first = server.object_to_string(servant);
        wlm(c).setCluster(ior(c, first), ior(c, other.object_to_string(second)));
        assertEquals("c", call((ObjectImpl) c.string_to_object(first), "echo", "c"));
        // Each servant got exactly one copy: the first rejected it and the second answered.
        assertEquals(1, servant.received.size());
        assertEquals(1, second.received.size());
        assertTrue(wlm(c).getLastAnswered().isEquivalent(ior(c, other.object_to_string(second))));
    }

    @Test
    public void wlmKeepsALocationForwardInThePICurrent() throws Exception {
        start(new String[] { "LSDPlugin", LocationServiceDaemon.class.getName() });
        final ORB other = orb();
        final Servant direct = new Servant();
        other.connect(direct);
        final ORB c = wlmClient();
        final String first = server.object_to_string(servant);
        ((LocationServiceDaemon) ((com.ibm.rmi.iiop.ORB) server).getLSDPlugin()).register(ior(c, first).getObjectKey().getBytes(),
                ior(server, other.object_to_string(direct)));
        // The server's location daemon maps first's object key to direct's reference, so the call
        // on first is forwarded there even though the cluster holds only first.
        wlm(c).setCluster(ior(c, first));
        final ObjectImpl s = (ObjectImpl) c.string_to_object(first);
        assertEquals("d", call(s, "echo", "d"));
        final CurrentImpl current = (CurrentImpl) ((InterceptorManager) ((com.ibm.rmi.iiop.ORB) c).getInterceptorManager()).getPICurrent();
        // The PI Current keeps, per delegate, the reference the call ended up using, which is the
        // forward target rather than first.
        assertTrue(((IOR) current.getIOR((ClientDelegate) s._get_delegate())).isEquivalent(ior(c, other.object_to_string(direct))));
        assertEquals(1, direct.received.size());
    }

    @Test
    public void pmiCountsMarshallingAndServerRequests() throws Exception {
        // Both the server array and the client pairs name the counting plug-in, so each ORB counts
        // its own side.
        start(new String[] { "PMIPlugin", CountingPMIPlugin.class.getName() }, "PMIPlugin", CountingPMIPlugin.class.getName());
        call(stub, "echo", "a");
        final CountingPMIPlugin clientPmi = (CountingPMIPlugin) ((com.ibm.rmi.iiop.ORB) client).getPMIServer();
        final CountingPMIPlugin serverPmi = (CountingPMIPlugin) ((com.ibm.rmi.iiop.ORB) server).getPMIServer();
        assertEquals(1, clientPmi.getMarshallingCount());
        assertTrue(clientPmi.getMarshallingMillis() >= 0);
        // The server may finish its counting after the client already has the reply, so this is
        // polled rather than asserted at once.
        waitFor(() -> serverPmi.getCompletedCount() == 1);
        assertEquals(1, serverPmi.getNewRequestCount());
    }
}

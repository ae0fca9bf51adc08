/*
 * Checks the basic remote-call behaviour of a stub from the shared fixture: two-way and one-way
 * echo calls, is_a answers, non_existent after disconnect, a nil interface definition, and the
 * delegate's equivalence, hashing, string form and code base.
 */
package com.ibm.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Issue "Build, start, and the basic remote call".
 */
public class BasicCallTest extends OrbFixture {

    @Test
    public void twoWayCallReturnsTheServantsAnswer() throws Exception {
        start();
        assertEquals("hello", call(stub, "echo", "hello"));
        // A second call shows the stub stays usable after the first reply.
        assertEquals("again", call(stub, "echo", "again"));
    }

    @Test
    public void oneWayCallReachesTheServantAndReturnsNull() throws Exception {
        start();
        // false marks the request one-way, so _invoke returns null without waiting for the
        // servant; that is why the wait below is needed.
        final OutputStream out = stub._request("oneway", false);
        out.write_string("x");
        assertNull(stub._invoke(out));
        assertTrue(servant.oneway.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void isAAnswersLocallyThenByTheServerAndCaches() {
        start();
        assertTrue(stub._is_a("IDL:test/Servant:1.0"));
        assertTrue(stub._is_a("IDL:test/Base:1.0"));
        assertFalse(stub._is_a("IDL:test/Other:1.0"));
        server.disconnect(servant);
        // the server would now answer OBJECT_NOT_EXIST: both answers come from the delegate's cache
        assertTrue(stub._is_a("IDL:test/Base:1.0"));
        assertFalse(stub._is_a("IDL:test/Other:1.0"));
        assertTrue(servant.received.isEmpty());
    }

    @Test
    public void nonExistentIsTrueOnceDisconnected() {
        start();
        assertFalse(stub._non_existent());
        server.disconnect(servant);
        // Once the servant is disconnected, the stub reports the object as gone.
        assertTrue(stub._non_existent());
    }

    @Test
    public void interfaceDefIsNil() {
        start();
        assertNull(stub._get_interface_def());
    }

    @Test
    public void equivalenceHashStringAndCodebase() {
        // Set before start so the ORBs see it, and cleared in finally so later tests do not.
        System.setProperty("java.rmi.server.codebase", "http://localhost/classes/");
        try {
            start();
        } finally {
            System.clearProperty("java.rmi.server.codebase");
        }
        final String ior = server.object_to_string(servant);
        final ObjectImpl same = (ObjectImpl) client.string_to_object(ior);
        final Servant other = new Servant();
        server.connect(other);
        final ObjectImpl different = (ObjectImpl) client.string_to_object(server.object_to_string(other));

        assertTrue(stub._is_equivalent(stub));
        assertTrue(stub._is_equivalent(same));
        assertFalse(stub._is_equivalent(different));
        // A null object is not equivalent.
        assertFalse(stub._is_equivalent(null));
        assertEquals(stub._hash(1000), same._hash(1000));
        // The hash is bounded by the given maximum, with both ends included.
        assertTrue(stub._hash(4) >= 0 && stub._hash(4) <= 4);
        // The delegate's string form is the stringified IOR itself.
        assertEquals(ior, stub._get_delegate().toString());
        assertEquals("http://localhost/classes/", ((org.omg.CORBA_2_3.portable.Delegate) stub._get_delegate()).get_codebase(stub));
    }
}

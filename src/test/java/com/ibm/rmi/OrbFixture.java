/*
 * Builds the loopback setup every test extends. orb makes an ORB from name and value pairs and
 * records it for shutdown. start makes a server and a client ORB, connects a fresh Servant in the
 * server and gives the client a stub for it. Servant dispatches on the operation name and records
 * what it sees, which the tests assert on. call and waitFor are the shared ways to make a two-way
 * call and to wait for another thread.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The loopback fixture of every test: two ORBs in this JVM (server and
 * client) and one test servant connected in the server ORB.
 */
public abstract class OrbFixture {
    /**
     * Every ORB made by orb, across repeated start calls in one test, so that all are shut down
     * after the test.
     */
    protected final List<ORB> orbs = new ArrayList<>();
    protected ORB server;
    protected ORB client;
    protected Servant servant;
    protected ObjectImpl stub;

    /**
     * A servant whose every operation takes one string: echo answers it, oneway
     * counts down, user/system/throw fail with it (system: TRANSIENT for
     * "transient", MARSHAL 0 for "marshal", else BAD_PARAM 42; throw: an Error for "error",
     * else IllegalStateException), sleep waits its millis,
     * dii takes a long and a short after it and answers long*2, short+1, true.
     */
    public static class Servant extends ObjectImpl implements InvokeHandler {
        /**
         * The operation names received, in order, plus the simple class name of any exception
         * thrown while reading the argument. Synchronized because calls are dispatched on ORB
         * threads.
         */
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());
        public final CountDownLatch oneway = new CountDownLatch(1);
        /**
         * The server-side connection of every call. Tests compare entries, or close one, to check
         * reconnection.
         */
        public final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());
        public final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        /** When set, every operation throws it. */
        public volatile SystemException fail;

        @Override
        public String[] _ids() {
            return new String[] { "IDL:test/Servant:1.0", "IDL:test/Base:1.0" };
        }

        @Override
        public OutputStream _invoke(final String op, final InputStream in, final ResponseHandler handler) {
            // Connection and thread are recorded before the argument is read, so a call whose read
            // fails still leaves them.
            connections.add(((com.ibm.CORBA.iiop.IIOPInputStream) in).getConnection());
            threads.add(Thread.currentThread());
            final String arg;
            // A failed read is recorded and rethrown, so a test can see on the server side that a
            // message broke off.
            try {
                arg = in.read_string();
            } catch (final RuntimeException e) {
                received.add(e.getClass().getSimpleName());
                throw e;
            }
            // The operation is recorded before the fail check, so calls rejected by fail are still
            // counted.
            received.add(op);
            if (fail != null) {
                throw fail;
            }
            switch (op) {
                case "dii":
                    final int a = in.read_long();
                    final short b = in.read_short();
                    final OutputStream dii = handler.createReply();
                    dii.write_long(a * 2);
                    dii.write_short((short) (b + 1));
                    dii.write_boolean(true);
                    return dii;
                case "oneway":
                    oneway.countDown();
                    // Returning no stream sends no reply, which is what a oneway call needs.
                    return null;
                case "user":
                    // The user exception body is the repository id and then the argument, the
                    // order in which the client reads it back.
                    final OutputStream ex = handler.createExceptionReply();
                    ex.write_string("IDL:test/Oops:1.0");
                    ex.write_string(arg);
                    return ex;
                case "system":
                    if (arg.equals("transient")) {
                        throw new TRANSIENT(arg, 1, CompletionStatus.COMPLETED_NO);
                    }
                    throw arg.equals("marshal") ? new MARSHAL(arg, 0, CompletionStatus.COMPLETED_NO) : new BAD_PARAM(arg, 42, CompletionStatus.COMPLETED_YES);
                case "throw":
                    if (arg.equals("error")) {
                        throw new Error(arg);
                    }
                    throw new IllegalStateException(arg);
                case "sleep":
                    try {
                        Thread.sleep(Long.parseLong(arg));
                    } catch (final InterruptedException e) {
                    }
                    // An interrupt cuts the sleep short but the call still falls through and
                    // echoes its argument.
                    break;
                default:
                    break;
            }
            final OutputStream out = handler.createReply();
            out.write_string(arg);
            return out;
        }
    }

    /** An ORB with the given properties: pairs of name (com.ibm.CORBA. may be left out) and value. */
    protected ORB orb(final String... nameValues) {
        final Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        for (int i = 0; i < nameValues.length; i += 2) {
            // A name without a dot gets the com.ibm.CORBA. prefix, so "RequestTimeout" sets
            // com.ibm.CORBA.RequestTimeout. Values must come in pairs, and an odd count throws at
            // the last name.
            final String name = nameValues[i].contains(".") ? nameValues[i] : "com.ibm.CORBA." + nameValues[i];
            props.setProperty(name, nameValues[i + 1]);
        }
        final ORB orb = ORB.init(new String[0], props);
        orbs.add(orb);
        return orb;
    }

    /** Starts both ORBs, connects the servant and makes the client's stub. */
    protected void start(final String[] serverProps, final String... clientProps) {
        // The server is made first and the servant connected in it before its reference is
        // stringified. The client then turns that string into the stub.
        server = orb(serverProps);
        client = orb(clientProps);
        servant = new Servant();
        server.connect(servant);
        stub = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
    }

    protected void start() {
        start(new String[0]);
    }

    /** Calls a two-way operation as a generated stub does, remarshalling when told to. */
    protected static String call(final ObjectImpl target, final String op, final String arg) throws ApplicationException {
        // A RemarshalException restarts from _request, so the arguments are written again into a
        // new request. This is the loop the marshal retry tests rely on.
        while (true) {
            try {
                final OutputStream out = target._request(op, true);
                out.write_string(arg);
                return target._invoke(out).read_string();
            } catch (final RemarshalException e) {
                // marshal again
            }
        }
    }

    /** Waits up to five seconds for the condition, then asserts it. */
    protected static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms until the condition holds or five seconds pass. The final assert
        // evaluates the condition once more, so a late success still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void shutdownOrbs() {
        for (final ORB orb : orbs) {
            // shutdown(false) returns without waiting for calls in progress, so a hung test call
            // cannot stall the teardown.
            orb.shutdown(false);
        }
    }
}

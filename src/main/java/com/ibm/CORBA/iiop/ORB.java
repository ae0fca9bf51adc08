/*
 * Adds access to the inherited workload management plug-in to the com.ibm.rmi ORB. It also
 * provides static factories for a CDR decoder over a byte array and for a service context built
 * from an id and bytes.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * The ORB class that applications name in org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    public WLMPlugin getWLMPlugin() {
        return wlmPlugin;
    }

    /**
     * A CDR decoder over the bytes, reading code sets from the connection if
     * one is given.
     */
    public static CDRInputStream createCDRInputStream(final ORB orb, final byte[] data, final int length, final Connection connection) {
        // Decoding starts at offset 0 and covers only the first length bytes of data, so a longer
        // buffer may be passed with a shorter length.
        return new com.ibm.rmi.iiop.CDRInputStream(orb, connection, data, 0, length) { };
    }

    public static ServiceContext createServiceContext(final int id, final byte[] data) {
        // The returned context keeps the array as passed, without copying it, so later changes to
        // data show through getContextData.
        return new Context(id, data);
    }

    /**
     * A service context as read from or written to a message.
     */
    private static final class Context implements ServiceContext {
        private final int id;
        private final byte[] data;

        Context(final int id, final byte[] data) {
            this.id = id;
            this.data = data;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public byte[] getContextData() {
            return data;
        }
    }
}

/*
 * Declares code set negotiation: a client-side info is negotiated against a server's info. The
 * result is a context holding the agreed char and wchar code sets, which can write itself to a
 * stream.
 */
package com.ibm.CORBA.iiop;

/**
 * The code sets that an ORB supports (TAG_CODE_SETS).
 */
public interface CodeSetComponentInfo {
    /**
     * Negotiates this ORB's (client) code sets with the given (server) ones.
     *
     * @return a CodeSetContext, or null if none can be agreed
     */
    Object negotiate(CodeSetComponentInfo server);

    /**
     * The negotiated code sets, sent in the CodeSets service context.
     */
    interface CodeSetContext {
        int getCharCodeSet();

        int getWCharCodeSet();

        void write(org.omg.CORBA.portable.OutputStream out);
    }
}

/*
 * Holds an ORB's char and wchar code sets, each a native set plus a list of conversion sets, and
 * reads and writes them in TAG_CODE_SETS body order. It negotiates a client's sets against a
 * server's into a CodeSetContext, picking each set separately with a fallback so a result always
 * exists.
 */
package com.ibm.rmi;

import java.util.stream.IntStream;

import org.omg.CORBA.ULongSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The TAG_CODE_SETS component: native and conversion code sets for char and
 * wchar data.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {
    public static final int ISO_8859_1 = 0x00010001;
    public static final int UTF_8 = 0x05010001;
    public static final int UTF_16 = 0x00010109;

    /**
     * One instance shared by every getDefault caller.
     */
    private static final CodeSetComponentInfo DEFAULT = new CodeSetComponentInfo(ISO_8859_1, new int[] {UTF_8}, UTF_16, new int[0]);

    private final int nativeChar;
    private final int[] conversionChar;
    private final int nativeWChar;
    private final int[] conversionWChar;

    /**
     * The arrays are stored as passed, not copied.
     */
    public CodeSetComponentInfo(final int nativeChar, final int[] conversionChar, final int nativeWChar, final int[] conversionWChar) {
        this.nativeChar = nativeChar;
        this.conversionChar = conversionChar;
        this.nativeWChar = nativeWChar;
        this.conversionWChar = conversionWChar;
    }

    /** The ORB's own: ISO 8859-1 native with UTF-8 conversion, UTF-16 for wchar. */
    public static CodeSetComponentInfo getDefault() {
        return DEFAULT;
    }

    public static CodeSetComponentInfo read(final InputStream in) {
        // The argument order matches the wire: native char, char conversions, native wchar, wchar
        // conversions. Java evaluates arguments left to right, which keeps the reads in this
        // order.
        return new CodeSetComponentInfo(in.read_ulong(), ULongSeqHelper.read(in), in.read_ulong(), ULongSeqHelper.read(in));
    }

    public void write(final OutputStream out) {
        out.write_ulong(nativeChar);
        ULongSeqHelper.write(out, conversionChar);
        out.write_ulong(nativeWChar);
        ULongSeqHelper.write(out, conversionWChar);
    }

    /** Negotiates per the OMG rules from this (client) side; falls back to UTF-8 and UTF-16. */
    @Override
    public Object negotiate(final com.ibm.CORBA.iiop.CodeSetComponentInfo server) {
        // The cast requires server to be this class, so any other implementation throws
        // ClassCastException. Because pick always has a fallback, this never returns null.
        final CodeSetComponentInfo s = (CodeSetComponentInfo) server;
        return new CodeSetContext(pick(nativeChar, conversionChar, s.nativeChar, s.conversionChar, UTF_8),
                pick(nativeWChar, conversionWChar, s.nativeWChar, s.conversionWChar, UTF_16));
    }

    private static int pick(final int clientNative, final int[] clientConv, final int serverNative, final int[] serverConv, final int fallback) {
        // First choice is the client's native set when the server has it natively or as a
        // conversion. Next comes the server's native set if the client lists it as a conversion,
        // then the first client conversion set the server also lists.
        if (clientNative == serverNative || contains(serverConv, clientNative)) {
            return clientNative;
        }
        // Example: client ISO_8859_1 with conversions {UTF_8} against a server with native UTF_8
        // and no conversions. The first test fails and this one finds UTF_8 in the client's list,
        // so UTF_8 is chosen.
        if (contains(clientConv, serverNative)) {
            return serverNative;
        }
        for (final int c : clientConv) {
            if (contains(serverConv, c)) {
                return c;
            }
        }
        // Reached when the two sides share nothing, for example a client with native UTF_16 and no
        // conversions against a server with a different native set and no conversions.
        return fallback;
    }

    private static boolean contains(final int[] sets, final int set) {
        // A linear scan; an empty array never matches.
        return IntStream.of(sets).anyMatch(s -> s == set);
    }

    /**
     * The negotiated char and wchar code sets.
     */
    public static class CodeSetContext implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext {
        private final int charCodeSet;
        private final int wcharCodeSet;

        public CodeSetContext(final int charCodeSet, final int wcharCodeSet) {
            this.charCodeSet = charCodeSet;
            this.wcharCodeSet = wcharCodeSet;
        }

        @Override
        public int getCharCodeSet() {
            return charCodeSet;
        }

        @Override
        public int getWCharCodeSet() {
            return wcharCodeSet;
        }

        @Override
        public void write(final OutputStream out) {
            // Writes the char set and then the wchar set as two ulongs; reading them back needs
            // the same order.
            out.write_ulong(charCodeSet);
            out.write_ulong(wcharCodeSet);
        }
    }
}

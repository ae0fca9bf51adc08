package com.ibm.rmi;

import org.omg.CORBA.NO_IMPLEMENT;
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

    public CodeSetComponentInfo(final int nativeChar, final int[] conversionChar, final int nativeWChar, final int[] conversionWChar) { throw new NO_IMPLEMENT(); }

    /** The ORB's own: ISO 8859-1 native with UTF-8 conversion, UTF-16 for wchar. */
    public static CodeSetComponentInfo getDefault() { throw new NO_IMPLEMENT(); }

    public static CodeSetComponentInfo read(final InputStream in) { throw new NO_IMPLEMENT(); }

    public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }

    @Override
    public Object negotiate(final com.ibm.CORBA.iiop.CodeSetComponentInfo server) { throw new NO_IMPLEMENT(); }

    /**
     * The negotiated char and wchar code sets.
     */
    public static class CodeSetContext implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext {
        public CodeSetContext(final int charCodeSet, final int wcharCodeSet) { throw new NO_IMPLEMENT(); }

        public static CodeSetContext read(final InputStream in) { throw new NO_IMPLEMENT(); }

        @Override
        public int getCharCodeSet() { throw new NO_IMPLEMENT(); }

        @Override
        public int getWCharCodeSet() { throw new NO_IMPLEMENT(); }

        @Override
        public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }
    }
}

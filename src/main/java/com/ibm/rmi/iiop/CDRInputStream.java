package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The CDR decoder. Alignment is relative to the start of the message (or of
 * the encapsulation). Strings use the connection's char code set.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements CDRReader {
    /** Reads data[0, length): an encapsulation or other CDR bytes without a connection. */
    public CDRInputStream(final ORB orb, final byte[] data, final int length) { throw new NO_IMPLEMENT(); }

    /** Reads data[offset, offset + length) of a message read from the connection (may be null). */
    protected CDRInputStream(final ORB orb, final Connection connection, final byte[] data, final int offset, final int length) { throw new NO_IMPLEMENT(); }

    public void setGIOPVersion(final byte major, final byte minor, final boolean ignored) { throw new NO_IMPLEMENT(); }
    public void setLittleEndian(final boolean little) { throw new NO_IMPLEMENT(); }
    public ORB getORB() { throw new NO_IMPLEMENT(); }
    /** Skips to a multiple of n from the message start. */
    public void alignOnBoundary(final int n) { throw new NO_IMPLEMENT(); }
    /** Called when the data runs out: returns false when no more data can come (MARSHAL). */
    protected boolean nextFragment() { throw new NO_IMPLEMENT(); }
    @Override public boolean markSupported() { throw new NO_IMPLEMENT(); }
    @Override public void mark(final int limit) { throw new NO_IMPLEMENT(); }
    @Override public void reset() { throw new NO_IMPLEMENT(); }
    @Override public void consumeEndian() { throw new NO_IMPLEMENT(); }

    @Override public boolean read_boolean() { throw new NO_IMPLEMENT(); }
    @Override public char read_char() { throw new NO_IMPLEMENT(); }
    @Override public char read_wchar() { throw new NO_IMPLEMENT(); }
    @Override public byte read_octet() { throw new NO_IMPLEMENT(); }
    @Override public short read_short() { throw new NO_IMPLEMENT(); }
    @Override public short read_ushort() { throw new NO_IMPLEMENT(); }
    @Override public int read_long() { throw new NO_IMPLEMENT(); }
    @Override public int read_ulong() { throw new NO_IMPLEMENT(); }
    @Override public long read_longlong() { throw new NO_IMPLEMENT(); }
    @Override public long read_ulonglong() { throw new NO_IMPLEMENT(); }
    @Override public float read_float() { throw new NO_IMPLEMENT(); }
    @Override public double read_double() { throw new NO_IMPLEMENT(); }
    @Override public String read_string() { throw new NO_IMPLEMENT(); }
    @Override public String read_wstring() { throw new NO_IMPLEMENT(); }
    @Override public void read_boolean_array(final boolean[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_char_array(final char[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_wchar_array(final char[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_octet_array(final byte[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_short_array(final short[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_ushort_array(final short[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_long_array(final int[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_ulong_array(final int[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_longlong_array(final long[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_ulonglong_array(final long[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_float_array(final float[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void read_double_array(final double[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Object read_Object() { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.TypeCode read_TypeCode() { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Any read_any() { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.ORB orb() { throw new NO_IMPLEMENT(); }
    @Override public java.io.Serializable read_value() { throw new NO_IMPLEMENT(); }
}

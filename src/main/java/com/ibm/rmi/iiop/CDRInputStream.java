/*
 * Decodes CDR data from a window [pos, end) of a byte array, with alignment counted from base.
 * Every primitive read goes through take, which aligns, asks nextFragment for more data when the
 * window runs out, and then advances pos; num puts the bytes together in the stream's byte order.
 * Subclasses refill buf, base, pos and end in nextFragment, but here it returns false, so reading
 * past end throws MARSHAL. setLittleEndian or consumeEndian must run before multi-byte reads, and
 * setGIOPVersion picks the wchar and wstring format.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.CodeSetComponentInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The CDR decoder. Alignment is relative to the start of the message (or of
 * the encapsulation). Strings use the connection's char code set.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements CDRReader {
    private final ORB orb;
    /**
     * Package-visible so IIOPInputStream can pull fragments; when null, strings decode as ISO
     * 8859-1.
     */
    final Connection connection;
    /**
     * Current data; a subclass replaces it when a fragment continues the message.
     */
    byte[] buf;
    /**
     * Next byte to read, an absolute index into buf.
     */
    int pos;
    /**
     * Exclusive end of the readable data, also an absolute index.
     */
    int end;
    /**
     * Index in buf from which alignment is counted: the start of the message or encapsulation.
     */
    int base;
    /**
     * False until set, so big-endian is the default.
     */
    boolean little;
    /**
     * Only compared with 2 to choose the wchar and wstring encoding; it stays 2 until
     * setGIOPVersion says otherwise.
     */
    private byte minor = 2;
    /**
     * Snapshot taken by mark(): buffer, position, end, base and byte order. Only one is kept, and
     * reset needs a prior mark.
     */
    private Object[] marked;

    /** Reads data[0, length): an encapsulation or other CDR bytes without a connection. */
    public CDRInputStream(final ORB orb, final byte[] data, final int length) {
        this(orb, null, data, 0, length);
    }

    /** Reads data[offset, offset + length) of a message read from the connection (may be null). */
    protected CDRInputStream(final ORB orb, final Connection connection, final byte[] data, final int offset, final int length) {
        this.orb = orb;
        this.connection = connection;
        buf = data;
        pos = base = offset;
        // end is absolute: offset 10 with length 20 makes indices 10 to 29 readable.
        end = offset + length;
    }

    public void setGIOPVersion(final byte major, final byte minor, final boolean ignored) {
        this.minor = minor;
    }

    public void setLittleEndian(final boolean little) {
        this.little = little;
    }

    public ORB getORB() {
        return orb;
    }

    /** Skips to a multiple of n from the message start. */
    public void alignOnBoundary(final int n) {
        // Example: base 4, pos 9, n 4 gives (4 - 5 % 4) % 4 = 3, so pos moves to 12, which is 8
        // past base. The outer % n makes an already aligned position move by 0 rather than n.
        pos += (n - (pos - base) % n) % n;
    }

    /** Called when the data runs out: returns false when no more data can come (MARSHAL). */
    protected boolean nextFragment() {
        // A subclass returns true only after it has replaced buf, pos, end and base with the next
        // piece of data.
        return false;
    }

    private void more() {
        if (!nextFragment()) {
            throw new MARSHAL("read beyond end of data");
        }
    }

    /** Aligns, makes n bytes available and returns their index. */
    private int take(final int n) {
        // Aligns before checking space so the padding counts against the window; the loop keeps
        // pulling data until n bytes fit.
        alignOnBoundary(n);
        while (pos + n > end) {
            more();
        }
        pos += n;
        return pos - n;
    }

    private long num(final int n) {
        final int p = take(n);
        long v = 0;
        for (int i = 0; i < n; i++) {
            // Bytes are folded in most significant first, and the index runs backwards for
            // little-endian; the & 0xff mask stops sign extension. Example: bytes 01 02 with n 2
            // give 0x0102 big-endian and 0x0201 little-endian.
            v = v << 8 | buf[p + (little ? n - 1 - i : i)] & 0xff;
        }
        return v;
    }

    private byte[] bytes(final int n) {
        final byte[] b = new byte[n];
        // Uses read_octet_array so the bytes may span fragments; no alignment is applied.
        read_octet_array(b, 0, n);
        return b;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(final int limit) {
        // The limit is ignored. Because the buffer itself is saved, reset also returns across a
        // fragment change.
        marked = new Object[] {buf, pos, end, base, little};
    }

    @Override
    public void reset() {
        buf = (byte[]) marked[0];
        pos = (Integer) marked[1];
        end = (Integer) marked[2];
        base = (Integer) marked[3];
        little = (Boolean) marked[4];
    }

    @Override
    public void consumeEndian() {
        // Reads the leading octet of an encapsulation: a nonzero value switches the reads that
        // follow to little-endian.
        little = read_boolean();
    }

    @Override
    public boolean read_boolean() {
        return read_octet() != 0;
    }

    @Override
    public char read_char() {
        // The octet is taken as an ISO 8859-1 code point, whatever the negotiated char code set.
        return (char) (read_octet() & 0xff);
    }

    @Override
    public byte read_octet() {
        final int p = take(1);
        return buf[p];
    }

    @Override
    public short read_short() {
        return (short) num(2);
    }

    @Override
    public short read_ushort() {
        // Unsigned reads return the same bits as the signed ones; callers must widen them
        // themselves.
        return read_short();
    }

    @Override
    public int read_long() {
        return (int) num(4);
    }

    @Override
    public int read_ulong() {
        return read_long();
    }

    @Override
    public long read_longlong() {
        return num(8);
    }

    @Override
    public long read_ulonglong() {
        return num(8);
    }

    @Override
    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    @Override
    public double read_double() {
        return Double.longBitsToDouble(num(8));
    }

    @Override
    public char read_wchar() {
        // Before GIOP 1.2 a wchar is a 2-byte aligned short. From 1.2 it is a length octet
        // followed by that many UTF-16 bytes, and the first char decoded is returned.
        return minor < 2 ? (char) read_short() : new String(bytes(read_octet()), StandardCharsets.UTF_16).charAt(0);
    }

    @Override
    public String read_string() {
        final int len = read_long();
        // UTF-8 only when the connection negotiated it; no connection or any other code set means
        // ISO 8859-1.
        final Charset cs = connection != null && connection.getCharCodeSet() == CodeSetComponentInfo.UTF_8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        // The length counts the terminating NUL, which is dropped: a length of 4 decodes "abc". A
        // length of 0 gives an empty string.
        return new String(bytes(len), 0, Math.max(len - 1, 0), cs);
    }

    @Override
    public String read_wstring() {
        final int len = read_long();
        if (minor >= 2) {
            // From GIOP 1.2 the length is in octets and there is no terminator.
            return new String(bytes(len), StandardCharsets.UTF_16);
        }
        // Before 1.2 the length is in wchars and includes the terminator, which the String
        // constructor below leaves out.
        final char[] c = new char[len];
        read_wchar_array(c, 0, len);
        return new String(c, 0, Math.max(len - 1, 0));
    }

    @Override
    public void read_octet_array(final byte[] v, int off, int len) {
        // Copies whatever is left in the window, then pulls the next piece, so an array may span
        // fragments. Octets need no alignment.
        while (len > 0) {
            if (pos >= end) {
                more();
                continue;
            }
            final int n = Math.min(len, end - pos);
            System.arraycopy(buf, pos, v, off, n);
            pos += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public void read_boolean_array(final boolean[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            v[off + i] = read_boolean();
        }
    }

    @Override
    public void read_char_array(final char[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            v[off + i] = read_char();
        }
    }

    @Override
    public void read_wchar_array(final char[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            v[off + i] = read_wchar();
        }
    }

    @Override
    public void read_short_array(final short[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            v[off + i] = read_short();
        }
    }

    @Override
    public void read_ushort_array(final short[] v, final int off, final int len) {
        read_short_array(v, off, len);
    }

    @Override
    public void read_long_array(final int[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            v[off + i] = read_long();
        }
    }

    @Override
    public void read_ulong_array(final int[] v, final int off, final int len) {
        read_long_array(v, off, len);
    }

    @Override
    public void read_longlong_array(final long[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            v[off + i] = read_longlong();
        }
    }

    @Override
    public void read_ulonglong_array(final long[] v, final int off, final int len) {
        read_longlong_array(v, off, len);
    }

    @Override
    public void read_float_array(final float[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            v[off + i] = read_float();
        }
    }

    @Override
    public void read_double_array(final double[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            v[off + i] = read_double();
        }
    }

    @Override
    public org.omg.CORBA.Object read_Object() {
        // Reads an IOR from this stream and lets the ORB turn it into an object reference.
        return orb.iorToObject(new com.ibm.rmi.IOR(orb).read(this));
    }

    @Override
    public org.omg.CORBA.TypeCode read_TypeCode() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public org.omg.CORBA.Any read_any() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /** Value tag 0x7fffff02, RMI repository id, Java serialization as octets; 0 is null. */
    @Override
    public java.io.Serializable read_value() {
        final int tag = read_long();
        if (tag == 0) {
            return null;
        }
        if (tag != 0x7fffff02) {
            throw new MARSHAL("unsupported value tag 0x" + Integer.toHexString(tag));
        }
        // The repository id is read and discarded; the class comes from the serialized data.
        read_string();
        // The serialized object follows as a length-prefixed octet sequence, as
        // IIOPOutputStream.write_value writes it.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes(read_long()))) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    // Tries the thread's context class loader first, without initializing the
                    // class, and falls back to the default ObjectInputStream lookup.
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                } catch (final ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return (java.io.Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Both failure kinds become MARSHAL with the original as its cause, so callers handle
            // a single CORBA exception.
            final MARSHAL m = new MARSHAL("cannot read value: " + e);
            m.initCause(e);
            throw m;
        }
    }
}

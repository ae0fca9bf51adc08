/*
 * Encodes CDR into a growing byte array, always big-endian, with size as the next write index and
 * alignment counted from index 0. Every primitive goes through reserve, which pads, may cut off a
 * fragment and grows the array. Once enableFragmentation has run after the header is written, a
 * write that would pass FragmentSize sends the buffer up to its last multiple of 8 through the
 * connection and restarts the buffer with a Fragment header and the leftover bytes; lastFragSent
 * stops this. writeTo patches the GIOP size field before output, or adds a header on the channel
 * path.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.channel.giop.MessageWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;

/**
 * The CDR encoder. Alignment is relative to the start of the message (or of
 * the encapsulation). A GIOP 1.2 Request or Reply larger than FragmentSize
 * goes out in fragments through Connection.sendFragment.
 */
public class IIOPOutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    private static final String CLASS = IIOPOutputStream.class.getName();

    private final ORB orb;
    private final Connection connection;
    private final byte major;
    private final byte minor;
    /**
     * The message whose header starts the current buffer; after each cut it is replaced by the
     * Fragment message, so getMessage returns the latest piece's message.
     */
    private Message message;
    private OutCallDesc call;
    /**
     * Initial capacity; grow at least doubles it.
     */
    private byte[] buf = new byte[256];
    /**
     * Bytes in the current buffer, which is also the next write index and the reference for
     * alignment.
     */
    private int size;
    /**
     * FragmentSize while fragmenting is possible, otherwise 0.
     */
    private int fragSize;
    /**
     * fragmentable stays true once enabled; fragmenting turns false after the last piece or a
     * failed send, which stops further cuts.
     */
    private boolean fragmentable;
    private boolean fragmenting;
    /**
     * Set after the first cut: the first fragment goes with getFragmentMode, later ones with 1.
     */
    private boolean firstFragSent;

    /** An encapsulation or message stream; GIOP 1.2 unless said otherwise. */
    public IIOPOutputStream(final ORB orb, final Connection connection) {
        // Defaults to GIOP 1.2.
        this(orb, connection, (byte) 1, (byte) 2);
    }

    public IIOPOutputStream(final ORB orb, final Connection connection, final byte major, final byte minor) {
        this.orb = orb;
        this.connection = connection;
        this.major = major;
        this.minor = minor;
    }

    public ORB getORB() {
        return orb;
    }

    public Connection getConnection() {
        return connection;
    }

    public byte getGIOPMajor() {
        return major;
    }

    public byte getGIOPMinor() {
        return minor;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(final Message message) {
        this.message = message;
    }

    public OutCallDesc getCall() {
        return call;
    }

    public void setCall(final OutCallDesc call) {
        this.call = call;
    }

    /** Pads to a multiple of n from the message start. */
    public void alignOnBoundary(final int n) {
        // Example: size 13 and n 8 give (8 - 5) % 8 = 3 bytes of padding, and size becomes 16; n 1
        // never pads.
        final int pad = (n - size % n) % n;
        grow(pad);
        size += pad;
    }

    /** Bytes written to the current buffer. */
    public int getSize() {
        return size;
    }

    /** From now on, fragments are sent when the buffer passes FragmentSize (1.2 with a connection only). */
    public void enableFragmentation() {
        // the channel framework reads whole messages only
        fragSize = minor >= 2 && connection != null && !orb.useChannelFramework() && message != null && (message.getType() == 0 || message.getType() == 1)
                ? orb.getFragmentSize() : 0;
        fragmentable = fragmenting = fragSize > 0;
    }

    public boolean isFragmentable() {
        return fragmentable;
    }

    public boolean isFirstFragSent() {
        return firstFragSent;
    }

    /** Called by Connection.send after the last piece is written. */
    public void lastFragSent() {
        fragmenting = false;
    }

    /** Mode passed to Connection.sendFragment for the first fragment: 0 reply awaited, 2 none. */
    protected int getFragmentMode() {
        // Base streams such as replies send their first fragment with 2; ClientRequestImpl
        // overrides this for two-way requests.
        return 2;
    }

    /** Called when sending a fragment fails; rethrows it as a SystemException. */
    protected void fragmentFailed(final Exception e) {
        // sendFragment has already turned fragmenting off when this runs, so an override that does
        // not throw keeps buffering the rest without cutting again.
        if (e instanceof SystemException) {
            throw (SystemException) e;
        }
        final COMM_FAILURE f = new COMM_FAILURE(e.toString(), 0x4942F310, CompletionStatus.COMPLETED_NO);
        f.initCause(e);
        throw f;
    }

    private void grow(final int n) {
        if (size + n > buf.length) {
            // Grows to at least twice the length, so many small writes copy in amortised constant
            // time.
            buf = Arrays.copyOf(buf, Math.max(2 * buf.length, size + n));
        }
    }

    /** Aligns, sends a fragment if n more bytes would pass FragmentSize, and returns the index of n reserved bytes. */
    private int reserve(final int align, final int n) {
        alignOnBoundary(align);
        // Cuts only when the pending write would pass fragSize and more than 16 bytes would go.
        // Writing a new Fragment header keeps size at 16 or less, so the header never triggers a
        // cut. Example: fragSize 1024, size 1020, write_longlong: padding brings size to 1024,
        // 1032 > 1024 and 1024 > 16, so 1024 bytes go out and the long follows the new header.
        if (fragmenting && size + n > fragSize && (size & ~7) > 16) {
            sendFragment();
        }
        grow(n);
        size += n;
        return size - n;
    }

    /** Sends the buffer up to its last multiple of 8, flagged, and continues in a Fragment message (flagged when cut in turn). */
    private void sendFragment() {
        // Cutting at a multiple of 8 and restarting after a 16-byte Fragment header keeps every
        // offset the same modulo 8, so values aligned before the cut stay aligned after it.
        // Example: size 1030 cuts at 1024, the 6 leftover bytes move to 16..21, and 1030 and 22
        // are both 6 modulo 8.
        final int cut = size & ~7;
        final byte[] rest = Arrays.copyOfRange(buf, cut, size);
        final int requestId = message.getRequestId();
        size = cut;
        // The first piece starts with the GIOP header; setting the value 2 in flags byte 6 marks
        // that more fragments follow, as the GIOP header defines.
        if (hasHeader()) {
            buf[6] |= 2;
        }
        // Also set on the Message, for code that writes the header from it.
        message.setFragmentToFollow(true);
        try {
            // size was lowered to cut first, so the connection writes only the bytes before the
            // cut.
            connection.sendFragment(this, requestId, firstFragSent ? 1 : getFragmentMode(), call != null);
        } catch (final Exception e) {
            Trc.warn(e, CLASS, "sendFragment");
            fragmenting = false;
            fragmentFailed(e);
        }
        // After a failure this is reached only when fragmentFailed returns, as in
        // ClientRequestImpl; the stream then carries on in a new Fragment buffer.
        firstFragSent = true;
        Trc.info("fragment sent reqId=", Trc.str(requestId), " size=", Trc.str(cut), CLASS, "sendFragment");
        final Message f = new Message(major, minor);
        f.setType(7);
        f.setRequestId(requestId);
        // At least fragSize, so a full fragment seldom needs to grow.
        buf = new byte[Math.max(256, fragSize)];
        size = 0;
        f.write(this);
        message = f;
        grow(rest.length);
        System.arraycopy(rest, 0, buf, size, rest.length);
        size += rest.length;
    }

    private boolean hasHeader() {
        // Encapsulations and body-only streams do not begin with the GIOP magic, so they are not
        // patched, and the channel path adds a header for them.
        return size >= 12 && buf[0] == 'G' && buf[1] == 'I' && buf[2] == 'O' && buf[3] == 'P';
    }

    /** Patches the size and writes the message. */
    public void writeTo(final java.io.OutputStream out) throws IOException {
        if (hasHeader()) {
            // Stores the body length, size minus the 12-byte header, big-endian in bytes 8 to 11:
            // a 300-byte buffer gets 288, written as 00 00 01 20.
            final int body = size - 12;
            for (int i = 0; i < 4; i++) {
                buf[8 + i] = (byte) (body >>> (24 - 8 * i));
            }
        }
        out.write(buf, 0, size);
    }

    /** Writes the message through the channel framework, header first if the stream has none. */
    public void writeTo(final CallLink callLink, final GIOPConnectionContext context) throws IOException {
        final MessageWriter w = (MessageWriter) context.getWriteInterface();
        if (hasHeader()) {
            writeTo(w);
        } else {
            // A stream without a header, such as a body, is first copied behind a header written
            // from message in a new stream.
            final IIOPOutputStream h = new IIOPOutputStream(orb, connection, major, minor);
            message.write(h);
            h.write_octet_array(buf, 0, size);
            h.writeTo(w);
        }
        w.flush();
    }

    @Override
    public void close() {
        releaseBuffer();
    }

    @Override
    public void putEndian() {
        // A 0 octet declares big-endian, the only byte order this stream writes.
        write_octet((byte) 0);
    }

    @Override
    public void releaseBuffer() {
        // Afterwards the stream holds no data; close does the same.
        buf = null;
        size = 0;
    }

    @Override
    public byte[] toByteArray() {
        // Copies only the current buffer: after fragments were sent, it holds just the last piece.
        return Arrays.copyOf(buf, size);
    }

    @Override
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // Reads the bytes written so far back with the same version, big-endian by default, and
        // with the connection's char code set for strings.
        final CDRInputStream in = new CDRInputStream(orb, connection, toByteArray(), 0, size);
        in.setGIOPVersion(major, minor, false);
        return in;
    }

    private void num(final long v, final int n) {
        final int p = reserve(n, n);
        for (int i = 0; i < n; i++) {
            // Always big-endian, most significant byte first, and aligned to the value's own size.
            buf[p + i] = (byte) (v >>> (8 * (n - 1 - i)));
        }
    }

    @Override
    public void write_boolean(final boolean v) {
        write_octet((byte) (v ? 1 : 0));
    }

    @Override
    public void write_char(final char v) {
        encode(String.valueOf(v)); // only to refuse a char the code set cannot carry
        write_octet((byte) v);
    }

    @Override
    public void write_octet(final byte v) {
        final int p = reserve(1, 1);
        buf[p] = v;
    }

    @Override
    public void write_short(final short v) {
        num(v, 2);
    }

    @Override
    public void write_ushort(final short v) {
        num(v, 2);
    }

    @Override
    public void write_long(final int v) {
        num(v, 4);
    }

    @Override
    public void write_ulong(final int v) {
        num(v, 4);
    }

    @Override
    public void write_longlong(final long v) {
        num(v, 8);
    }

    @Override
    public void write_ulonglong(final long v) {
        num(v, 8);
    }

    @Override
    public void write_float(final float v) {
        num(Float.floatToIntBits(v), 4);
    }

    @Override
    public void write_double(final double v) {
        num(Double.doubleToLongBits(v), 8);
    }

    @Override
    public void write_wchar(final char v) {
        if (minor < 2) {
            // Before 1.2, a 2-byte aligned value. From 1.2, a length octet of 2 and then the
            // big-endian UTF-16 code unit, which CDRInputStream.read_wchar decodes.
            num(v, 2);
        } else {
            write_octet((byte) 2);
            write_octet((byte) (v >> 8));
            write_octet((byte) v);
        }
    }

    @Override
    public void write_string(final String v) {
        final ByteBuffer b = encode(v);
        // The length counts the NUL: "abc" in ISO 8859-1 writes 4, then 61 62 63 00.
        write_long(b.remaining() + 1);
        write_octet_array(b.array(), 0, b.remaining());
        write_octet((byte) 0);
    }

    /**
     * @return s in the negotiated char code set (ISO 8859-1 unless UTF-8)
     * @throws DATA_CONVERSION if the code set cannot carry s
     */
    private ByteBuffer encode(final String s) {
        final Charset charset = connection != null && connection.getCharCodeSet() == CodeSetComponentInfo.UTF_8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        try {
            return charset.newEncoder().encode(CharBuffer.wrap(s));
        } catch (final CharacterCodingException e) {
            throw new DATA_CONVERSION("not in the char code set " + charset, 0x4F4D0001, CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void write_wstring(final String v) {
        if (minor < 2) {
            // Before 1.2 the length is in wchars and includes the terminator. From 1.2 it is in
            // octets, with no terminator or byte order mark: "hi" writes 4, then 00 68 00 69.
            write_long(v.length() + 1);
            write_wchar_array(v.toCharArray(), 0, v.length());
            write_wchar((char) 0);
        } else {
            final byte[] b = v.getBytes(StandardCharsets.UTF_16BE);
            write_long(b.length);
            write_octet_array(b, 0, b.length);
        }
    }

    /** Splits the octets across fragments when they do not fit. */
    @Override
    public void write_octet_array(final byte[] v, int off, int len) {
        while (len > 0) {
            // While fragmenting, each chunk fills only the room left before fragSize, so reserve
            // cuts between chunks and never inside one; max(1, ...) keeps progress once size has
            // reached fragSize. Example: fragSize 1024, size 1000, 100 octets: 24 go into this
            // piece, a 1-byte chunk triggers the cut, and the remaining 75 follow as one chunk.
            final int n = fragmenting ? Math.min(len, Math.max(1, fragSize - size)) : len;
            final int p = reserve(1, n);
            System.arraycopy(v, off, buf, p, n);
            off += n;
            len -= n;
        }
    }

    @Override
    public void write_boolean_array(final boolean[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            write_boolean(v[off + i]);
        }
    }

    @Override
    public void write_char_array(final char[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            write_char(v[off + i]);
        }
    }

    @Override
    public void write_wchar_array(final char[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            write_wchar(v[off + i]);
        }
    }

    @Override
    public void write_short_array(final short[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            write_short(v[off + i]);
        }
    }

    @Override
    public void write_ushort_array(final short[] v, final int off, final int len) {
        write_short_array(v, off, len);
    }

    @Override
    public void write_long_array(final int[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            write_long(v[off + i]);
        }
    }

    @Override
    public void write_ulong_array(final int[] v, final int off, final int len) {
        write_long_array(v, off, len);
    }

    @Override
    public void write_longlong_array(final long[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            write_longlong(v[off + i]);
        }
    }

    @Override
    public void write_ulonglong_array(final long[] v, final int off, final int len) {
        write_longlong_array(v, off, len);
    }

    @Override
    public void write_float_array(final float[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            write_float(v[off + i]);
        }
    }

    @Override
    public void write_double_array(final double[] v, final int off, final int len) {
        for (int i = 0; i < len; i++) {
            write_double(v[off + i]);
        }
    }

    /** A nil reference is an empty type id and no profiles. */
    @Override
    public void write_Object(final org.omg.CORBA.Object v) {
        if (v == null) {
            write_string("");
            write_long(0);
        } else {
            orb.objectToIOR(v).write(this);
        }
    }

    @Override
    public void write_TypeCode(final org.omg.CORBA.TypeCode v) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void write_any(final org.omg.CORBA.Any v) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /** Value tag 0x7fffff02, RMI repository id, Java serialization as octets; null is 0. */
    @Override
    public void write_value(final java.io.Serializable v) {
        if (v == null) {
            // A null value is just the 0 tag.
            write_long(0);
            return;
        }
        // The value is fully serialized before anything is written, so a failure throws MARSHAL
        // without leaving part of a value in the stream.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(v);
        } catch (final IOException e) {
            final MARSHAL m = new MARSHAL("cannot write value: " + e);
            m.initCause(e);
            throw m;
        }
        write_long(0x7fffff02);
        // The repository id is the class name with a zero hash; read_value reads and discards it.
        write_string("RMI:" + v.getClass().getName() + ":0000000000000000");
        // Length-prefixed octets, as read_value reads them.
        write_long(bytes.size());
        write_octet_array(bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * Writing a message to the socket took longer than allowed.
     */
    public static class SocketWriteTimeOutException extends IOException {
        private static final long serialVersionUID = 1L;

        public SocketWriteTimeOutException(final String message) {
            super(message);
        }
    }
}

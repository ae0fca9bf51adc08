package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The CDR encoder. Alignment is relative to the start of the message (or of
 * the encapsulation). A GIOP 1.2 Request or Reply larger than FragmentSize
 * goes out in fragments through Connection.sendFragment.
 */
public class IIOPOutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    /** An encapsulation or message stream; GIOP 1.2 unless said otherwise. */
    public IIOPOutputStream(final ORB orb, final Connection connection) { throw new NO_IMPLEMENT(); }

    public IIOPOutputStream(final ORB orb, final Connection connection, final byte major, final byte minor) { throw new NO_IMPLEMENT(); }

    public ORB getORB() { throw new NO_IMPLEMENT(); }
    public Connection getConnection() { throw new NO_IMPLEMENT(); }
    public byte getGIOPMajor() { throw new NO_IMPLEMENT(); }
    public byte getGIOPMinor() { throw new NO_IMPLEMENT(); }
    public Message getMessage() { throw new NO_IMPLEMENT(); }
    public void setMessage(final Message message) { throw new NO_IMPLEMENT(); }
    public OutCallDesc getCall() { throw new NO_IMPLEMENT(); }
    public void setCall(final OutCallDesc call) { throw new NO_IMPLEMENT(); }
    /** Pads to a multiple of n from the message start. */
    public void alignOnBoundary(final int n) { throw new NO_IMPLEMENT(); }
    /** Bytes written to the current buffer. */
    public int getSize() { throw new NO_IMPLEMENT(); }
    /** From now on, fragments are sent when the buffer passes FragmentSize (1.2 with a connection only). */
    public void enableFragmentation() { throw new NO_IMPLEMENT(); }
    public boolean isFragmentable() { throw new NO_IMPLEMENT(); }
    public boolean isFirstFragSent() { throw new NO_IMPLEMENT(); }
    /** Called by Connection.send after the last piece is written. */
    public void lastFragSent() { throw new NO_IMPLEMENT(); }
    /** Mode passed to Connection.sendFragment for the first fragment: 0 reply awaited, 2 none. */
    protected int getFragmentMode() { throw new NO_IMPLEMENT(); }
    /** Called when sending a fragment fails; rethrows it as a SystemException. */
    protected void fragmentFailed(final Exception e) { throw new NO_IMPLEMENT(); }
    /** Patches the size and writes the message. */
    public void writeTo(final java.io.OutputStream out) throws IOException { throw new NO_IMPLEMENT(); }
    /** Writes the message through the channel framework, header first if the stream has none. */
    public void writeTo(final CallLink callLink, final GIOPConnectionContext context) throws IOException { throw new NO_IMPLEMENT(); }
    @Override public void close() { throw new NO_IMPLEMENT(); }
    @Override public void putEndian() { throw new NO_IMPLEMENT(); }
    @Override public void releaseBuffer() { throw new NO_IMPLEMENT(); }
    @Override public byte[] toByteArray() { throw new NO_IMPLEMENT(); }

    @Override public org.omg.CORBA.portable.InputStream create_input_stream() { throw new NO_IMPLEMENT(); }
    @Override public void write_boolean(final boolean v) { throw new NO_IMPLEMENT(); }
    @Override public void write_char(final char v) { throw new NO_IMPLEMENT(); }
    @Override public void write_wchar(final char v) { throw new NO_IMPLEMENT(); }
    @Override public void write_octet(final byte v) { throw new NO_IMPLEMENT(); }
    @Override public void write_short(final short v) { throw new NO_IMPLEMENT(); }
    @Override public void write_ushort(final short v) { throw new NO_IMPLEMENT(); }
    @Override public void write_long(final int v) { throw new NO_IMPLEMENT(); }
    @Override public void write_ulong(final int v) { throw new NO_IMPLEMENT(); }
    @Override public void write_longlong(final long v) { throw new NO_IMPLEMENT(); }
    @Override public void write_ulonglong(final long v) { throw new NO_IMPLEMENT(); }
    @Override public void write_float(final float v) { throw new NO_IMPLEMENT(); }
    @Override public void write_double(final double v) { throw new NO_IMPLEMENT(); }
    @Override public void write_string(final String v) { throw new NO_IMPLEMENT(); }
    @Override public void write_wstring(final String v) { throw new NO_IMPLEMENT(); }
    @Override public void write_boolean_array(final boolean[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_char_array(final char[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_wchar_array(final char[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_octet_array(final byte[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_short_array(final short[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_ushort_array(final short[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_long_array(final int[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_ulong_array(final int[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_longlong_array(final long[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_ulonglong_array(final long[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_float_array(final float[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_double_array(final double[] v, final int off, final int len) { throw new NO_IMPLEMENT(); }
    @Override public void write_Object(final org.omg.CORBA.Object v) { throw new NO_IMPLEMENT(); }
    @Override public void write_TypeCode(final org.omg.CORBA.TypeCode v) { throw new NO_IMPLEMENT(); }
    @Override public void write_any(final org.omg.CORBA.Any v) { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.ORB orb() { throw new NO_IMPLEMENT(); }
    @Override public void write_value(final java.io.Serializable v) { throw new NO_IMPLEMENT(); }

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

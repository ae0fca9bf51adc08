/*
 * Models the fixed GIOP header shared by every message and dispatches on its type byte.
 * createMessage reads the magic, version, flags, type, size and, where the body opens with it, the
 * request id straight from a byte array, and picks the subclass to build. read() then consumes the
 * type-specific header from a CDR stream, and write() emits both. Requests and LocateRequests
 * share writeTarget and readTarget for the object key or TargetAddress. reAddress compares the
 * disposition read with the ORB's, so it needs orb set.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A GIOP message: the 12-byte header and, in subclasses, the header of each
 * message type. Type 2 (CancelRequest) and 7 (Fragment) carry only a request
 * id; 5 (CloseConnection) and 6 (MessageError) nothing.
 */
public class Message {
    private static final String CLASS = Message.class.getName();
    /**
     * Indexed by the type code, so Request is 0 and Fragment 7; getTypeName falls back to
     * "Unknown(n)" outside that range.
     */
    private static final String[] NAMES = {"Request", "Reply", "CancelRequest", "LocateRequest", "LocateReply", "CloseConnection", "MessageError",
        "Fragment"};

    final byte major;
    final byte minor;
    byte flags;
    int type;
    int size;
    int requestId;

    // target of a Request or LocateRequest
    IOR target;
    short disposition;
    ObjectKey objectKey;
    com.ibm.CORBA.iiop.ORB orb;

    public Message(final byte major, final byte minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Parses the 12-byte header at offset and makes the message of its type.
     * The request id is known here for every message whose body starts with
     * it (all but 1.0/1.1 Request and Reply). MARSHAL for a bad magic.
     */
    public static Message createMessage(final byte[] buf, final int offset) {
        if (buf[offset] != 'G' || buf[offset + 1] != 'I' || buf[offset + 2] != 'O' || buf[offset + 3] != 'P') {
            Trc.warn("Bad GIOP magic at ", Trc.str(offset), CLASS, "createMessage");
            throw new MARSHAL("Bad GIOP magic");
        }
        final byte major = buf[offset + 4];
        final byte minor = buf[offset + 5];
        final Message m;
        // Types 2, 5 and 7 and any unknown code get a plain Message, whose type must be set here
        // because only subclass constructors set it.
        switch (buf[offset + 7]) {
            case 0: m = new RequestMessage(major, minor); break;
            case 1: m = new ReplyMessage(major, minor); break;
            case 3: m = new LocateRequestMessage(major, minor); break;
            case 4: m = new LocateReplyMessage(major, minor); break;
            case 6: m = new MessageErrorMessage(major, minor); break;
            default: m = new Message(major, minor); m.type = buf[offset + 7];
        }
        m.flags = buf[offset + 6];
        // Bit 0 of the flags byte selects the byte order for the size and request id, so the flags
        // must be stored before this line.
        final ByteBuffer b = ByteBuffer.wrap(buf).order(m.isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        m.size = b.getInt(offset + 8);
        // Requests and Replies (types 0 and 1) open with the id only from GIOP 1.2; every other
        // type carries one except CloseConnection and MessageError. For example, a 1.1 Request
        // leaves requestId at 0, while a 1.0 CancelRequest reads it at offset+12, so the buffer
        // must then hold 16 bytes past offset.
        if (m.type < 2 ? minor >= 2 : m.type != 5 && m.type != 6) {
            m.requestId = b.getInt(offset + 12);
        }
        return m;
    }

    public byte getGIOPMajor() {
        return major;
    }

    public byte getGIOPMinor() {
        return minor;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(final int requestId) {
        this.requestId = requestId;
    }

    /** The whole message size, header included. */
    public int getSize() {
        // size holds the header's size field, the body length, so a 40-byte body gives 52.
        return size + 12;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public String getTypeName() {
        return type >= 0 && type < NAMES.length ? NAMES[type] : "Unknown(" + type + ")";
    }

    public boolean isLittleEndian() {
        return (flags & 1) != 0;
    }

    public boolean isFragmentToFollow() {
        // Fragments exist only from GIOP 1.1, so in 1.0 bit 1 is ignored.
        return minor >= 1 && (flags & 2) != 0;
    }

    public void setFragmentToFollow(final boolean more) {
        // Only bit 1 changes; the byte-order bit is kept.
        flags = (byte) (more ? flags | 2 : flags & ~2);
    }

    /** Reads the type's header from the stream, which stands after the 12 bytes. */
    public void read(final CDRReader in) {
        if (type == 2 || type == 7) {
            requestId = ((InputStream) in).read_ulong();
        }
    }

    /** Writes the 12-byte header (size 0, patched when sent) and the type's header. */
    public void write(final OutputStream out) {
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        out.write_octet(major);
        out.write_octet(minor);
        // Only the fragment bit is copied into the written flags, and nothing at all for 1.0.
        out.write_octet((byte) (minor == 0 ? 0 : flags & 2));
        out.write_octet((byte) type);
        out.write_ulong(0);
        if (type == 2 || type == 7) {
            out.write_ulong(requestId);
        }
    }

    public static ServiceContext[] readServiceContexts(final InputStream in) {
        // The count comes first, then each context as a ulong id and an octet sequence; the array
        // is sized from the count as read.
        final ServiceContext[] contexts = new ServiceContext[in.read_ulong()];
        for (int i = 0; i < contexts.length; i++) {
            contexts[i] = com.ibm.CORBA.iiop.ORB.createServiceContext(in.read_ulong(), OctetSeqHelper.read(in));
        }
        return contexts;
    }

    public static void writeServiceContexts(final OutputStream out, final ServiceContext[] contexts) {
        // A null array is written as an empty sequence.
        out.write_ulong(contexts == null ? 0 : contexts.length);
        for (int i = 0; contexts != null && i < contexts.length; i++) {
            out.write_ulong(contexts[i].getId());
            OctetSeqHelper.write(out, contexts[i].getContextData());
        }
    }

    /** Writes the target of a Request or LocateRequest: the key before 1.2, else the TargetAddress. */
    void writeTarget(final OutputStream out) {
        final com.ibm.rmi.IOR ior = (com.ibm.rmi.IOR) target;
        // The short disposition exists only from 1.2; before that the key is written bare.
        if (minor >= 2) {
            out.write_short(disposition);
        }
        // Before 1.2, and for disposition 0, the object key goes out as an octet sequence.
        // Disposition 1 sends the IIOP profile. Any other value sends the whole IOR after a ulong
        // 0, the selected profile index.
        if (minor < 2 || disposition == 0) {
            OctetSeqHelper.write(out, ior.getObjectKey().getBytes());
        } else if (disposition == 1) {
            ior.getIIOPProfile().write(out);
        } else {
            out.write_ulong(0);
            ior.write(out);
        }
    }

    /** Reads what writeTarget wrote, keeping the object key and the disposition used. */
    void readTarget(final CDRReader reader) {
        final InputStream in = (InputStream) reader;
        // Before 1.2 no disposition is on the wire, so 0 (key address) is assumed.
        disposition = minor >= 2 ? in.read_short() : 0;
        final ORB o = ((CDRInputStream) in).getORB();
        switch (disposition) {
            // In cases 1 and 2 a leading ulong is skipped, then the key is taken out of the
            // profile or IOR, so every form ends with objectKey set. Any other disposition reads a
            // bare key.
            case 1: in.read_ulong(); objectKey = com.ibm.rmi.Profile.read(o, OctetSeqHelper.read(in)).getObjectKey(); break;
            case 2: in.read_ulong(); objectKey = new com.ibm.rmi.IOR(o).read(reader).getObjectKey(); break;
            default: objectKey = new ObjectKey(OctetSeqHelper.read(in));
        }
    }

    /** 1.2 only: the disposition used differs from the server ORB's. */
    boolean reAddress() {
        // orb must be set beforehand (LocateRequestMessage.setOrb); otherwise a 1.2 message throws
        // NullPointerException here.
        return minor >= 2 && disposition != orb.getAddressingDisposition();
    }
}

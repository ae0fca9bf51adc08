package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A GIOP message: the 12-byte header and, in subclasses, the header of each
 * message type. Type 2 (CancelRequest) and 7 (Fragment) carry only a request
 * id; 5 (CloseConnection) and 6 (MessageError) nothing.
 */
public class Message {
    public Message(final byte major, final byte minor) { throw new NO_IMPLEMENT(); }

    /**
     * Parses the 12-byte header at offset and makes the message of its type.
     * The request id is known here for every message whose body starts with
     * it (all but 1.0/1.1 Request and Reply). MARSHAL for a bad magic.
     */
    public static Message createMessage(final byte[] buf, final int offset) { throw new NO_IMPLEMENT(); }

    public byte getGIOPMajor() { throw new NO_IMPLEMENT(); }
    public byte getGIOPMinor() { throw new NO_IMPLEMENT(); }
    public int getRequestId() { throw new NO_IMPLEMENT(); }
    public void setRequestId(final int requestId) { throw new NO_IMPLEMENT(); }
    /** The whole message size, header included. */
    public int getSize() { throw new NO_IMPLEMENT(); }
    public int getType() { throw new NO_IMPLEMENT(); }
    public void setType(final int type) { throw new NO_IMPLEMENT(); }
    public String getTypeName() { throw new NO_IMPLEMENT(); }
    public boolean isLittleEndian() { throw new NO_IMPLEMENT(); }
    public boolean isFragmentToFollow() { throw new NO_IMPLEMENT(); }
    public void setFragmentToFollow(final boolean more) { throw new NO_IMPLEMENT(); }

    /** Reads the type's header from the stream, which stands after the 12 bytes. */
    public void read(final CDRReader in) { throw new NO_IMPLEMENT(); }

    /** Writes the 12-byte header (size 0, patched when sent) and the type's header. */
    public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }

    public static ServiceContext[] readServiceContexts(final InputStream in) { throw new NO_IMPLEMENT(); }

    public static void writeServiceContexts(final OutputStream out, final ServiceContext[] contexts) { throw new NO_IMPLEMENT(); }
}

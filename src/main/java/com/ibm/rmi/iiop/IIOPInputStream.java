/*
 * Reads one GIOP message, and the fragments that continue it, from buffers the connection hands
 * over. Construction takes the byte order and version from the message and skips the 12-byte
 * header; the type-specific header is parsed at once when the message is a Fragment or complete.
 * When reading passes the end of the current buffer, nextFragment asks the connection for the next
 * fragment with the same request id, from the list set by setFragmentsList, and carries on after
 * its header.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A GIOP message read from a connection, positioned after the 12-byte header.
 * The constructor reads the type's header unless more fragments follow
 * (then the reader calls msg.read later); a Fragment's request id is always
 * read. Past its data, it pulls the next fragment from the connection.
 */
public class IIOPInputStream extends CDRInputStream implements com.ibm.CORBA.iiop.IIOPInputStream, IIOPReader {
    private final Message msg;
    private LinkedList fragmentsList;

    public IIOPInputStream(final Connection connection, final byte[] buf, final Message msg, final int offset) throws IOException {
        super(connection.getORB(), connection, buf, offset, msg.getSize());
        this.msg = msg;
        // Starts past the GIOP header, while base stays at offset so alignment counts from the
        // message start.
        pos = offset + 12;
        setLittleEndian(msg.isLittleEndian());
        setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor(), false);
        // Type 7 is the GIOP Fragment message, whose header is just the request id.
        if (msg.getType() == 7 || !msg.isFragmentToFollow()) {
            msg.read(this);
        } else if (msg.getGIOPMinor() >= 2) {
            // the id peeked with the header alone may not have arrived then: take it from the whole message
            msg.setRequestId(read_ulong());
            // Rewinds so that msg.read, called later by the reader, parses the header from its
            // start.
            pos = offset + 12;
        }
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public Message getMessage() {
        return msg;
    }

    public void setFragmentsList(final LinkedList fragments) {
        fragmentsList = fragments;
    }

    @Override
    public boolean isFirstFragment() {
        // True for the first piece of a fragmented message: it is not a Fragment itself, but more
        // pieces follow.
        return msg.getType() != 7 && msg.isFragmentToFollow();
    }

    @Override
    public void logCommTrace() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "logCommTrace", "GIOP " + msg.getGIOPMajor() + "." + msg.getGIOPMinor() + " " + msg.getTypeName()
                    + " reqId=" + msg.getRequestId() + " size=" + msg.getSize() + " more=" + msg.isFragmentToFollow());
        }
    }

    @Override
    public void close() throws IOException {
        buf = null;
    }

    /** Continues in the next fragment's buffer after its 16-byte header. */
    @Override
    protected boolean nextFragment() {
        // Without a list set, reading past the end throws MARSHAL as in CDRInputStream.
        if (fragmentsList == null) {
            return false;
        }
        final IIOPInputStream f = connection.getNextFragment(msg.getRequestId(), fragmentsList);
        // Only the fragment's buffer and positions are taken over; the fragment stream itself is
        // dropped.
        buf = f.buf;
        base = f.base;
        // Skips the 16-byte header of a GIOP 1.2 Fragment (12-byte GIOP header plus request id);
        // base moves too, so alignment is counted from the fragment's start.
        pos = base + 16;
        end = f.end;
        // Each fragment carries its own byte order flag.
        little = f.little;
        return true;
    }
}

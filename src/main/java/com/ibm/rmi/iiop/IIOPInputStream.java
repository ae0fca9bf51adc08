package com.ibm.rmi.iiop;

import java.io.IOException;
import java.util.LinkedList;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A GIOP message read from a connection, positioned after the 12-byte header.
 * The constructor reads the type's header unless more fragments follow
 * (then the reader calls msg.read later); a Fragment's request id is always
 * read. Past its data, it pulls the next fragment from the connection.
 */
public class IIOPInputStream extends CDRInputStream implements com.ibm.CORBA.iiop.IIOPInputStream, IIOPReader {
    public IIOPInputStream(final Connection connection, final byte[] buf, final Message msg, final int offset) throws IOException { super(null, null, null, 0, 0); throw new NO_IMPLEMENT(); }

    @Override public Connection getConnection() { throw new NO_IMPLEMENT(); }
    @Override public Message getMessage() { throw new NO_IMPLEMENT(); }
    public void setFragmentsList(final LinkedList fragments) { throw new NO_IMPLEMENT(); }
    @Override public boolean isFirstFragment() { throw new NO_IMPLEMENT(); }
    @Override public void logCommTrace() { throw new NO_IMPLEMENT(); }
    @Override public void close() throws IOException { throw new NO_IMPLEMENT(); }
    @Override protected boolean nextFragment() { throw new NO_IMPLEMENT(); }
}

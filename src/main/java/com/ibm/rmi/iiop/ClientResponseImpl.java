package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;

/**
 * A Reply read from a connection, positioned at its body.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse, ClientResponseReader {
    public ClientResponseImpl(final Connection connection, final byte[] buf, final ReplyMessage msg, final int offset) throws java.io.IOException {
        super(connection, buf, msg, offset);
        throw new NO_IMPLEMENT();
    }

    public int getReplyStatus() { throw new NO_IMPLEMENT(); }
    public int getRequestId() { throw new NO_IMPLEMENT(); }

    @Override public IOR getForwardedIOR() { throw new NO_IMPLEMENT(); }
    @Override public byte getGIOPMajor() { throw new NO_IMPLEMENT(); }
    @Override public byte getGIOPMinor() { throw new NO_IMPLEMENT(); }
    @Override public ServiceContext getServiceContext(final int id) { throw new NO_IMPLEMENT(); }
    @Override public ServiceContext[] getServiceContextList() { throw new NO_IMPLEMENT(); }
    @Override public SystemException getSystemException() { throw new NO_IMPLEMENT(); }
    @Override public Throwable getUserException() { throw new NO_IMPLEMENT(); }
    @Override public boolean isLocationForward() { throw new NO_IMPLEMENT(); }
    @Override public boolean isSystemException() { throw new NO_IMPLEMENT(); }
    @Override public boolean isUserException() { throw new NO_IMPLEMENT(); }
    @Override public String peekUserExceptionId() { throw new NO_IMPLEMENT(); }
    @Override public short getAddressingDisposition() { throw new NO_IMPLEMENT(); }
    @Override public boolean isNeedsAddressingMode() { throw new NO_IMPLEMENT(); }
}

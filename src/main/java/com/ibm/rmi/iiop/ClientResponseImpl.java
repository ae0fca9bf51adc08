/*
 * Gives the client side a received Reply. The stream reads the reply body, while the status,
 * forwarded IOR, exception data, service contexts and addressing disposition are read from the
 * ReplyMessage on every call. Nothing is copied in the constructor, so each getter shows what the
 * message holds at the time it is asked, which matters because a fragmented reply's header is
 * parsed later.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.UnknownUserException;

/**
 * A Reply read from a connection, positioned at its body. Header data come
 * from the message when asked (a fragmented reply's header is read later).
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse, ClientResponseReader {
    private final ReplyMessage msg;

    public ClientResponseImpl(final Connection connection, final byte[] buf, final ReplyMessage msg, final int offset) throws java.io.IOException {
        // The superclass parses the header unless more fragments follow.
        super(connection, buf, msg, offset);
        this.msg = msg;
    }

    public int getReplyStatus() {
        return msg.getReplyStatus();
    }

    @Override
    public IOR getForwardedIOR() {
        return msg.getForwardIOR();
    }

    @Override
    public byte getGIOPMajor() {
        return msg.getGIOPMajor();
    }

    @Override
    public byte getGIOPMinor() {
        return msg.getGIOPMinor();
    }

    @Override
    public ServiceContext getServiceContext(final int id) {
        return ServerRequestImpl.find(getServiceContextList(), id);
    }

    @Override
    public ServiceContext[] getServiceContextList() {
        final ServiceContext[] contexts = msg.getServiceContexts();
        // Never null: a reply without contexts gives an empty array.
        return contexts == null ? new ServiceContext[0] : contexts;
    }

    @Override
    public SystemException getSystemException() {
        return msg.getSystemException();
    }

    /** The exception id is peekUserExceptionId(); the stream stands at the exception. */
    @Override
    public Throwable getUserException() {
        // Carries no details; the caller learns which exception it is from peekUserExceptionId and
        // reads it from this stream.
        return new UnknownUserException();
    }

    @Override
    public boolean isLocationForward() {
        // Both the temporary and the permanent forward count.
        return getReplyStatus() == ReplyMessage.LOCATION_FORWARD || getReplyStatus() == ReplyMessage.LOCATION_FORWARD_PERM;
    }

    @Override
    public boolean isSystemException() {
        return getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    @Override
    public boolean isUserException() {
        return getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    @Override
    public String peekUserExceptionId() {
        return msg.getExceptionId();
    }

    @Override
    public short getAddressingDisposition() {
        return msg.getAddressingDisposition();
    }

    @Override
    public boolean isNeedsAddressingMode() {
        return getReplyStatus() == ReplyMessage.NEEDS_ADDRESSING_MODE;
    }
}

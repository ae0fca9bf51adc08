package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A Request read by a server connection, positioned at its arguments; it is
 * also the servant's ResponseHandler.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader, ResponseHandler {
    public ServerRequestImpl(final Connection connection, final byte[] buf, final RequestMessage msg, final int offset) throws java.io.IOException {
        super(connection, buf, msg, offset);
        throw new NO_IMPLEMENT();
    }

    public String getOperation() { throw new NO_IMPLEMENT(); }
    public ObjectKey getObjectKey() { throw new NO_IMPLEMENT(); }
    public int getRequestId() { throw new NO_IMPLEMENT(); }
    public ServiceContext[] getServiceContexts() { throw new NO_IMPLEMENT(); }
    public ServiceContext getServiceContext(final int id) { throw new NO_IMPLEMENT(); }
    /** The exception this request failed with (hasException), or null. */
    public SystemException getException() { throw new NO_IMPLEMENT(); }
    public void setException(final SystemException ex) { throw new NO_IMPLEMENT(); }

    @Override public OutputStream createReply() { throw new NO_IMPLEMENT(); }
    @Override public OutputStream createExceptionReply() { throw new NO_IMPLEMENT(); }
    @Override public Object createDummyExceptionResponse(final SystemException ex) { throw new NO_IMPLEMENT(); }
    @Override public Object createNeedsAddressingMode(final short addressingDisposition) { throw new NO_IMPLEMENT(); }
    @Override public Object createSystemExceptionResponse(final SystemException ex) { throw new NO_IMPLEMENT(); }
    @Override public boolean hasException() { throw new NO_IMPLEMENT(); }
    @Override public boolean isOneWay() { throw new NO_IMPLEMENT(); }
    @Override public boolean needsDelayedProcessing() { throw new NO_IMPLEMENT(); }
    @Override public void runInterceptors() { throw new NO_IMPLEMENT(); }
}

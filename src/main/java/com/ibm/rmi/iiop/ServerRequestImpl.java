/*
 * Serves one incoming request on the server side. It is the input stream the arguments are read
 * from, exposes the RequestMessage's header fields, and builds the reply stream the servant
 * writes. runInterceptors must run first: it applies the request's service contexts to the
 * connection, then runs the receive interception point. A SystemException there is kept for
 * hasException, and a ForwardRequest keeps its target for createLocationForward. Every create
 * method goes through reply(). reply() runs the send interception point when the receive point
 * ran, and appends the contexts interceptors added, before ServerResponseImpl writes the header.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A Request read by a server connection, positioned at its arguments; it is
 * also the servant's ResponseHandler. Header data come from the message when
 * asked (a fragmented request's header is read later).
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader, ResponseHandler {
    private static final String CLASS = ServerRequestImpl.class.getName();

    private final RequestMessage msg;
    /**
     * Set by runInterceptors or by callers; a non-null value makes hasException true.
     */
    private SystemException exception;
    /** The server interceptors' ServerRequestInfoImpl, made when they first run. */
    private ServerRequestInfoImpl info;
    /** Where a server interceptor's ForwardRequest sends the request, or null. */
    private IOR forward;

    public ServerRequestImpl(final Connection connection, final byte[] buf, final RequestMessage msg, final int offset) throws java.io.IOException {
        super(connection, buf, msg, offset);
        this.msg = msg;
    }

    /** The context with the id in the list, or null. */
    static ServiceContext find(final ServiceContext[] contexts, final int id) {
        // A linear search, so when an id appears twice the first context with it wins.
        for (final ServiceContext sc : contexts) {
            if (sc.getId() == id) {
                return sc;
            }
        }
        return null;
    }

    public String getOperation() {
        return msg.getOperation();
    }

    public ObjectKey getObjectKey() {
        return msg.getObjectKeyObject();
    }

    public int getRequestId() {
        return msg.getRequestId();
    }

    public ServiceContext[] getServiceContexts() {
        return msg.getServiceContexts();
    }

    public ServiceContext getServiceContext(final int id) {
        return find(getServiceContexts(), id);
    }

    /** The exception this request failed with (hasException), or null. */
    public SystemException getException() {
        return exception;
    }

    public void setException(final SystemException ex) {
        exception = ex;
    }

    /** The IOR a server interceptor forwarded the request to, or null. */
    public IOR getForward() {
        return forward;
    }

    /**
     * A reply of the given status with the connection's reply contexts (and the extra one),
     * after the server interceptors' send point, with the contexts they added.
     */
    private ServerResponseImpl reply(final int status, final ServiceContext extra) {
        // The extra context goes first and interceptor contexts follow it; with no extra context
        // an empty array is passed on.
        ServiceContext[] contexts = extra == null ? new ServiceContext[0] : new ServiceContext[] { extra };
        if (info != null) {
            try {
                ((InterceptorManager) getConnection().getORB().getInterceptorManager()).iterateSend(info, status);
            } catch (final ForwardRequest e) {
                // A ForwardRequest at the send point is only logged, and the reply keeps the
                // status it was made with.
                Trc.warn(e, CLASS, "reply");
            }
            contexts = info.withAddedContexts(contexts);
        }
        // Only a LOCATION_FORWARD reply gets the forward IOR, which the response writes right
        // after the header; the header uses the request's GIOP version.
        return new ServerResponseImpl(this, new ReplyMessage(null, getRequestId(), status, msg.getGIOPMajor(), msg.getGIOPMinor()),
                status == ReplyMessage.LOCATION_FORWARD ? forward : null, true, contexts);
    }

    /** An encapsulation stream on this connection, past its endian octet. */
    private CDRInputStream encapsulation(final byte[] data) {
        // The stream spans all of data. A CDR encapsulation begins with an endian octet, which
        // consumeEndian reads to set the byte order for the rest.
        final CDRInputStream in = new CDRInputStream(getConnection().getORB(), data, data.length);
        in.consumeEndian();
        return in;
    }

    @Override
    public OutputStream createReply() {
        return reply(ReplyMessage.NO_EXCEPTION, null);
    }

    /** A LOCATION_FORWARD reply to the IOR a server interceptor forwarded the request to. */
    public OutputStream createLocationForward() {
        return reply(ReplyMessage.LOCATION_FORWARD, null);
    }

    @Override
    public OutputStream createExceptionReply() {
        return reply(ReplyMessage.USER_EXCEPTION, null);
    }

    @Override
    public Object createDummyExceptionResponse(final SystemException ex) {
        // The reply is already sent here, before the stream is returned.
        final IIOPOutputStream out = (IIOPOutputStream) createSystemExceptionResponse(ex);
        getConnection().sendReply(out);
        return out;
    }

    @Override
    public Object createNeedsAddressingMode(final short addressingDisposition) {
        final ServerResponseImpl out = reply(ReplyMessage.NEEDS_ADDRESSING_MODE, null);
        // The disposition is the whole body of a NEEDS_ADDRESSING_MODE reply, which is what
        // ReplyMessage.read takes from it.
        out.write_short(addressingDisposition);
        return out;
    }

    /** An UNKNOWN wrapping a servant's Throwable also carries it in context 9 (UnknownExceptionInfo). */
    @Override
    public Object createSystemExceptionResponse(final SystemException ex) {
        ServiceContext info = null;
        if (ex instanceof UNKNOWN && ex.getCause() != null) {
            // Context 9 holds an encapsulation: the endian octet, then the cause written as a
            // value.
            final CDROutputStream s = getConnection().getORB().newOutputStream(getConnection());
            s.putEndian();
            s.write_value(ex.getCause());
            info = com.ibm.CORBA.iiop.ORB.createServiceContext(9, s.toByteArray());
        }
        // The context must exist before reply() is called, because the header, contexts included,
        // is written when the response is built; the exception then goes into the body.
        final ServerResponseImpl out = reply(ReplyMessage.SYSTEM_EXCEPTION, info);
        Utility.writeSystemException(ex, out);
        return out;
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public boolean isOneWay() {
        return !msg.isResponseExpected();
    }

    @Override
    public boolean needsDelayedProcessing() {
        return false;
    }

    /**
     * Consumes the request contexts into the connection, then runs the server interceptors;
     * their SystemException becomes the reply, their ForwardRequest a LOCATION_FORWARD.
     */
    @Override
    public void runInterceptors() {
        final Connection conn = getConnection();
        try {
            // Contexts are applied to the connection before the interceptors run, so the code
            // sets, codebase and stream format are already in place when they do.
            for (final ServiceContext sc : getServiceContexts()) {
                final byte[] data = sc.getContextData();
                switch (sc.getId()) {
                    case 1: { // CodeSets
                        final CDRInputStream in = encapsulation(data);
                        // The data is an encapsulation holding two ulongs, which are passed to
                        // setCodeSets in the order read.
                        conn.setCodeSets(in.read_ulong(), in.read_ulong());
                        break;
                    }
                    case 6: // SendingContextRunTime
                    // The raw octets are stored; nothing is decoded here.
                    conn.setCodeBaseRefByteArray(data);
                    break;

                    case 17: // RMICustomMaxStreamFormat
                    conn.setStreamFormatVersion(encapsulation(data).read_octet());
                    break;

                    case 1229081874: { // partner version
                        final CDRInputStream in = encapsulation(data);
                        final short extended = in.read_ushort();
                        final int packed = in.read_ulong();
                        // A packed value of 0 maps to the ORB11 major with minor 0. Any other
                        // value is split by PartnerVersionUtil. The extended ushort is passed
                        // either way.
                        if (packed == 0) {
                            conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, extended);
                        } else {
                            conn.setPartnerVersion(PartnerVersionUtil.unpackMajor(packed), PartnerVersionUtil.unpackMinor(packed), extended);
                        }
                        break;
                    }
                    default:
                    break;
                }
            }
            final InterceptorManager manager = (InterceptorManager) conn.getORB().getInterceptorManager();
            if (manager.haveServerInterceptors()) {
                // info is made only here, so reply() runs the send point only for requests whose
                // receive point ran.
                info = new ServerRequestInfoImpl(this);
                manager.iterateReceiveRequest(info);
            }
        } catch (final ForwardRequest e) {
            Trc.info("forwarded by a server interceptor", CLASS, "runInterceptors");
            // A forward is not an error: exception stays null, and the caller learns of the
            // forward through getForward.
            forward = conn.getORB().objectToIOR(e.forward);
        } catch (final SystemException e) {
            Trc.warn(e, CLASS, "runInterceptors");
            setException(e);
        } catch (final Exception e) {
            Trc.warn(e, CLASS, "runInterceptors");
            // Any other exception, checked or runtime, becomes UNKNOWN with minor 0 and completion
            // status NO.
            setException(new UNKNOWN(e.toString(), 0, CompletionStatus.COMPLETED_NO));
        }
    }
}

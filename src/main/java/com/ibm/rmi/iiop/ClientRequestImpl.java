/*
 * Builds and sends one client request. The constructor runs the send_request interceptors, writes
 * the Request header through RequestMessage and records where the body starts. The stub then
 * writes the arguments, which may send fragments on the way, and invoke() hands the finished
 * stream to the connection. Failures from the interceptors or from fragment sends are stored in
 * cachedException rather than thrown, and throwCachedException must be called before invoking.
 * reInvoke reuses the marshalled body under a new header; from then on invoke, getServiceContext
 * and the id, IOR and connection refer to the new message.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.Arrays;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A request being marshalled: the constructor writes the GIOP header, the
 * stub writes the arguments, invoke() sends it on the connection.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {
    private static final String CLASS = ClientRequestImpl.class.getName();

    private final String operation;
    private final boolean oneWay;
    private final org.omg.CORBA.Object target;
    /** Offset of the body from the message start. */
    private final int bodyStart;
    /**
     * reInvoke replaces it with the connection for the new IOR, and invoke sends on it.
     */
    private Connection conn;
    private IOR ior;
    /**
     * reInvoke replaces it with a fresh id from the ClientGIOP.
     */
    private int requestId;
    /** The body octets, taken at the first reInvoke. */
    private byte[] body;
    /** The re-targeted message that invoke() sends instead of this stream, once reInvoke ran. */
    private IIOPOutputStream retarget;
    /**
     * Holds a SystemException or ForwardRequest; any other failure is wrapped as COMM_FAILURE
     * before it is stored.
     */
    private Exception cachedException;
    /**
     * Created lazily by getClientRequestInfo; while it is null, contexts() adds no interceptor
     * contexts.
     */
    private Object info;
    /**
     * This class only stores the retry fields below for its callers.
     */
    private int retryCount;
    private IOR retryIOR;
    private long marshalStartTime;

    /**
     * Runs send_request, then writes the Request header: contexts from
     * connection.getServiceContexts(ior, major, minor) and those the interceptors
     * added, the target by the connection's addressing disposition.
     */
    public ClientRequestImpl(final ORB orb, final Connection connection, final IOR ior, final String operation, final boolean oneWay,
            final org.omg.CORBA.Object target, final byte major, final byte minor, final int requestId) {
        super(orb, connection, major, minor);
        this.conn = connection;
        this.ior = ior;
        this.operation = operation;
        this.oneWay = oneWay;
        this.target = target;
        this.requestId = requestId;
        // Must run before the header is built, because contexts() takes the service contexts the
        // interceptors put on info.
        sendRequest();
        final RequestMessage msg = new RequestMessage(major, minor, requestId, !oneWay, contexts(connection, ior, major, minor), ior,
                connection.getAddressingDisposition(), operation);
        setMessage(msg);
        msg.write(this);
        // Everything written after this offset is body: reInvoke copies from here and compares
        // this offset modulo 8.
        bodyStart = getSize();
        // Fragmenting stays off when send_request failed, so no fragment of a request that
        // throwCachedException will end reaches the wire.
        if (cachedException == null) {
            enableFragmentation();
        }
    }

    /**
     * Runs send_request on the client interceptors. An exception is cached, so
     * that throwCachedException ends the call with it before anything is sent.
     */
    private void sendRequest() {
        final InterceptorManager manager = (InterceptorManager) getORB().getInterceptorManager();
        if (manager.haveClientInterceptors()) {
            try {
                // Creating the info here is what makes the later contexts() call add interceptor
                // contexts.
                manager.iterateSendRequest((ClientRequestInfoImpl) getClientRequestInfo());
            } catch (final SystemException | ForwardRequest e) {
                Trc.warn(e, CLASS, "sendRequest");
                cachedException = e;
            }
        }
    }

    /** The connection's contexts, then those that send_request added. */
    private ServiceContext[] contexts(final Connection c, final IOR ior, final byte major, final byte minor) {
        final ServiceContext[] contexts = c.getServiceContexts(ior, major, minor);
        return info == null ? contexts : ((ClientRequestInfoImpl) info).withAddedContexts(contexts);
    }

    public String getOperation() {
        return operation;
    }

    /** The IOR the request was last sent to. */
    public IOR getIOR() {
        return ior;
    }

    /** The context with the id in the request header, or null. */
    public ServiceContext getServiceContext(final int id) {
        // After reInvoke the header that goes out is retarget's, so the contexts are looked up
        // there.
        final Message msg = (retarget == null ? this : retarget).getMessage();
        return msg == null ? null : ServerRequestImpl.find(((RequestMessage) msg).getServiceContexts(), id);
    }

    public int getRequestId() {
        return requestId;
    }

    public org.omg.CORBA.Object getTarget() {
        return target;
    }

    /** @return the com.ibm.rmi.pi.ClientRequestInfoImpl of this request */
    public Object getClientRequestInfo() {
        if (info == null) {
            info = new com.ibm.rmi.pi.ClientRequestInfoImpl(this);
        }
        return info;
    }

    /** False when sending a fragment failed while marshalling. */
    public boolean isMarshalComplete() {
        return cachedException == null;
    }

    /** Throws the exception cached by send_request or while marshalling, if any. */
    public void throwCachedException() throws ForwardRequest {
        if (cachedException instanceof ForwardRequest) {
            throw (ForwardRequest) cachedException;
        }
        if (cachedException != null) {
            throw (SystemException) cachedException;
        }
    }

    @Override
    protected int getFragmentMode() {
        // Overrides the base mode so a two-way request's first fragment goes with 0 and a oneway
        // one with 2; later fragments always use 1.
        return oneWay ? 2 : 0;
    }

    /** Caches the failure; ClientDelegate.invoke throws it through throwCachedException. */
    @Override
    protected void fragmentFailed(final Exception e) {
        // Unlike the base class it does not throw, since it runs inside a write made by the stub.
        // sendFragment has already turned fragmenting off, so the rest of the arguments only fill
        // the buffer, and the stored exception ends the call later.
        Trc.warn(e, CLASS, "fragmentFailed");
        if (e instanceof SystemException) {
            cachedException = e;
        } else {
            cachedException = new COMM_FAILURE(e.toString(), 0x4942F310, CompletionStatus.COMPLETED_NO);
            cachedException.initCause(e);
        }
    }

    @Override
    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    @Override
    public void setMarshalStartTime(final long time) {
        marshalStartTime = time;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void setRetryCount(final int count) {
        retryCount = count;
    }

    @Override
    public void incRetryCount() {
        retryCount++;
    }

    @Override
    public IOR getRetryIOR() {
        return retryIOR;
    }

    @Override
    public void setRetryIOR(final IOR ior) {
        retryIOR = ior;
    }

    @Override
    public ClientResponse invoke() {
        // Sends the re-targeted copy if there is one; oneWay tells the connection whether a reply
        // is awaited.
        return (ClientResponse) conn.send(retarget == null ? this : retarget, oneWay);
    }

    @Override
    public boolean isOneWay() {
        return oneWay;
    }

    /**
     * Re-targets the marshalled request: a new header (new request id, contexts and
     * addressing of the IOR's connection) followed by the same body. RemarshalException
     * when the body would need another GIOP minor or alignment.
     */
    @Override
    public void reInvoke(final IOR newIor) throws RemarshalException {
        // The body is captured only once, so later reInvokes, even after an earlier retarget,
        // reuse the same octets.
        if (body == null) {
            final byte[] all = toByteArray();
            body = Arrays.copyOfRange(all, bodyStart, all.length);
        }
        final ClientGIOP giop = getORB().getClientGIOP();
        final Connection c = giop.getConnection(newIor);
        final byte major = getGIOPMajor();
        // The header is built for the minor version the new target accepts, but the body was
        // encoded for this stream's minor.
        final byte minor = giop.getGIOPMinor(newIor);
        final int id = giop.nextRequestId();
        final IIOPOutputStream out = new IIOPOutputStream(getORB(), c, major, minor);
        final RequestMessage msg = new RequestMessage(major, minor, id, !oneWay, contexts(c, newIor, major, minor), newIor,
                c.getAddressingDisposition(), operation);
        out.setMessage(msg);
        msg.write(out);
        // The body can be reused only if its encoding and alignment stay the same: same GIOP
        // minor, and the new header must end at the same offset modulo 8. Example: an old body at
        // 60 and a new header ending at 68 match (4 and 4). A header ending at 64 does not, and
        // the stub must marshal again.
        if (minor != getGIOPMinor() || out.getSize() % 8 != bodyStart % 8) {
            Trc.info("reInvoke needs a remarshal, reqId=", Trc.str(requestId), CLASS, "reInvoke");
            throw new RemarshalException();
        }
        // Copied as plain octets, so nothing is aligned or encoded again.
        out.write_octet_array(body, 0, body.length);
        Trc.info("reInvoke reqId=", Trc.str(requestId), " as ", Trc.str(id), CLASS, "reInvoke");
        // State changes only after every check has passed, so a RemarshalException leaves the
        // request aimed at the old target.
        retarget = out;
        conn = c;
        ior = newIor;
        requestId = id;
    }
}

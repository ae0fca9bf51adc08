/*
 * Carries GIOP traffic for one IIOP link on either the client or the server side. send and
 * sendFragment register an OutCallDesc in out_calls under the request id, write the message and
 * wait for the reader to deliver a reply. The reader loop (doReaderWorkOnce, createInputStream,
 * processInput) parses each incoming message from a reusable byte buffer. Requests go to the
 * server's RequestHandler, replies wake the waiting call, and fragments are queued on per-request
 * lists that getNextFragment drains. A monitor-guarded State (OPENING, ESTABLISHED, then
 * CLOSE_SENT, CLOSE_RECVD, ABORT, FAILING, CLOSED) gates all writes, so setStreams or setContext
 * must run before any send. Partner version, code sets, service contexts and the codebase IOR are
 * negotiated once per connection and cached here.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPClientLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

/**
 * Common class for IIOP connections, used on both the client and the server
 * side.
 */
public class Connection implements CDRConnection, PartnerVersion, ORBConnection, GIOPConnectionInfo {
    /**
     * Class name passed to the Trc and trace calls.
     */
    private static final String CLASS = Connection.class.getName();

    // values of the oneWay argument of send
    private static final boolean RESPONSE_EXPECTED = false;
    /**
     * Passed as the oneWay argument of send: true returns straight after writing, false
     * (RESPONSE_EXPECTED) waits for the reply in getCallStream.
     */
    private static final boolean NO_RESPONSE_EXPECTED = true;

    /**
     * Marker appended to a fragments list after the final fragment. It is compared by identity:
     * getNextFragment throws MARSHAL on reaching it, and purge_calls does not queue a failure on a
     * list that ends with it.
     */
    public static final Object END_FRAG = new Object();
    /**
     * Marker pushed to the front of a fragments list when a CancelRequest arrives, so the next
     * getNextFragment throws CancelRequestException instead of returning data.
     */
    public static final Object CANCEL_REQUEST = new Object();

    // Cached port values so the port information is available after
    // the Connection closes
    private int localPort = -1;
    /**
     * purge_calls copies the transport's host and port into these fields before removing the
     * transport. The host and port getters fall back to them only when transportConnection is
     * null.
     */
    private int remotePort = -1;
    private String remoteHost;
    private String localHost;

    public volatile boolean inWriteBlock = false;
    public volatile boolean stuckInWriteBlock = false;
    /**
     * This class only reads writeTimeoutOccured. When it is true, the failures raised by send,
     * sendFragment, sendReply, checkEstablished and purge_calls carry a different minor code.
     */
    public volatile boolean writeTimeoutOccured = false;

    /**
     * Lets getRemoveToken hand out removeToken exactly once; every later call gets null.
     */
    private AtomicBoolean tokenAddedInRemovelList = new AtomicBoolean(false);

    /**
     * ORB which created this connection.
     */
    protected ORB orb;

    /**
     * Read from the ORB. When it is greater than 1, send tries to return the connection to
     * freeList once its usage count drops to zero.
     */
    private int connectionMultiplicity;

    /**
     * Time stamp used to compare the staleness of connections.
     */
    protected volatile long timeStamp = 0L;

    /**
     * Counts every send on this connection and is guarded by countMutex. Each thread's UseMeter
     * records the value at that thread's latest send, so the difference shows how many sends other
     * threads made since.
     */
    private long useCount = 0L;
    /**
     * Holds one UseMeter per thread that has called send on this connection.
     */
    private ThreadLocal threadLocal = new ThreadLocal();

    private static class CountLock {
    }
    /**
     * Private lock object guarding useCount.
     */
    private Object countMutex = new CountLock();

    /**
     * Permanently set to false for client Connections.
     */
    protected boolean isServer = false;

    /**
     * Fragments list hashed by request ID.
     */
    private final Hashtable fragments;
    /**
     * Maps the boxed request id to the OutCallDesc waiting for its reply. send and sendFragment
     * add entries, processInput delivers to them, purge_calls fails them all, and send removes its
     * own entry in a finally block.
     */
    private final ConcurrentHashMap out_calls = new ConcurrentHashMap();

    /**
     * Number of requests being processed inline. requestBegins and requestEnds adjust it under the
     * monitor, and a positive value makes isBusy true and cleanUp throw.
     */
    protected int requestCount = 0;

    /**
     * Server reference
     */
    protected ServerGIOP server;

    /**
     * GIOP version of the first message received.
     */
    private byte GIOPMajor = 1;
    /**
     * Filled from the first message read by createInputStream and used for the CloseConnection
     * header. If nothing has been read yet, sendCloseConnection writes version 1.0.
     */
    private byte GIOPMinor = 0;

    private boolean firstMessage = true;
    /**
     * newConnection stays true until the first send, sendFragment or doWork. While it is true,
     * isBusy reports the connection busy even if nothing is in flight.
     */
    private boolean newConnection = true;

    /**
     * Indicates whether service contexts after the initial request have been
     * posted.
     */
    private boolean postInitialRequestContexts = false;

    /**
     * Indicates whether service contexts after the initial reply have been
     * posted.
     */
    private boolean postInitialReplyContexts = false;

    // Needed for setCodeSets methods
    private int tcsChar = 0;
    /**
     * Zero means not negotiated. setCodeSets fills each field only while it is still zero.
     */
    private int tcsWChar = 0;

    /**
     * WriteBuffer reference for CodeBase IOR.
     */
    private WsByteBuffer[] codeBaseServerIORBytes;

    /**
     * byte[] reference for CodeBase IOR.
     */
    private byte[] codeBaseServerIORByteArray;

    /**
     * The partner's codebase IOR is held in one of three forms: this IOR, the raw byte array, or
     * WsByteBuffers. Each setter keeps one form, clears the others and clears the delegate, and
     * the getters derive and cache whichever form is missing.
     */
    private IOR codeBaseServerIOR = null;
    private FVDCodeBaseDelegate codeBaseDelegate = null;
    /**
     * Guards the three codebase forms and codeBaseDelegate. getCodeBaseRef may block in
     * checkCodeBaseInformation while holding it.
     */
    private final Object codeBaseServerIORLock = new Object();

    /**
     * Extra locking on the codeBaseServerIORByteArray. While holding this lock
     * (which is always innermost), 1). no other locking is allowed, and 2). the
     * only operations allowed are wait, notifyAll and assignment of the field.
     */
    private class codeBaseServerIORByteArrayLock {
    }

    /**
     * Innermost lock used only to wait for, and notify about, arrival of the codebase byte array.
     */
    private final codeBaseServerIORByteArrayLock codeBaseByteArrayLock = new codeBaseServerIORByteArrayLock();

    /**
     * Cached result of getConnectionString, built on first use.
     */
    private String connectionString = null;

    /**
     * Possible Connection States
     *
     * This class has a set of established instances of State and only these
     * States are used.
     */
    static public class State {

        /**
         * Instances are compared by identity. purge_calls returns early for ABORT, CLOSE_RECVD and
         * CLOSED, but still runs in full for OPENING, ESTABLISHED, CLOSE_SENT and FAILING.
         */
        public static final State OPENING = new State("OPENING (1)");
        public static final State ESTABLISHED = new State("ESTABLISHED (2)");
        public static final State CLOSE_SENT = new State("CLOSE_SENT (3)");
        public static final State CLOSE_RECVD = new State("CLOSE_RECVD (4)");
        public static final State ABORT = new State("ABORT (5)");
        public static final State FAILING = new State("FAILING (6)");
        public static final State CLOSED = new State("CLOSED (7)");

        private final String type;

        private State(final String type) {
            this.type = "State: " + type;
        }

        @Override
        public String toString() {
            return type;
        }

    }

    /**
     * Reason passed to the purge calls method.
     */
    static public class Reason {

        /**
         * CONN_REBIND makes purge_calls move to CLOSE_RECVD and fail calls with COMPLETED_NO.
         * CONN_ABORT and FAILING move to ABORT and use COMPLETED_MAYBE.
         */
        public static final Reason CONN_ABORT = new Reason("CONN_ABORT (1)");
        public static final Reason CONN_REBIND = new Reason("CONN_REBIND (2)");
        public static final Reason FAILING = new Reason("FAILING (6)");

        private final String type;

        private Reason(final String type) {
            this.type = "Reason: " + type;
        }

        @Override
        public String toString() {
            return type;
        }

    }

    /**
     * Changed through setState, which wakes threads in waitForStateChange; the constructor starts
     * it at OPENING.
     */
    private State state;

    /**
     * cached contexts.
     */
    private ServiceContext[] requestContexts = null;
    /**
     * connectionContexts go with the first requests until the partner's initial contexts are seen,
     * after which requestContexts are used. replyContexts are built once for server replies, and
     * cleanUp clears all three.
     */
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] connectionContexts = null;

    /**
     * InputStream for incoming data.
     */
    protected InputStream inputStream;

    /**
     * OutputStream for outgoing data.
     */
    protected OutputStream outputStream;

    /**
     * Set-once flag; nothing in this class resets it.
     */
    protected boolean versionIdSent = false;

    /**
     * Shared read buffer. Unread bytes lie between startMsgOffset and endDataOffset, and
     * createInputStream advances startMsgOffset past each message it hands out.
     */
    byte buf[];
    // start pointer in the buffer
    private int startMsgOffset = 0;
    // end pointer in the buffer
    private int endDataOffset = 0;
    // bytes already read
    private int bytesAlreadyRead = 0;

    /**
     * Replaced by the ORB's buffer size in the constructor. Reads normally try to fill only the
     * first half of buf, so leftover data stays small enough to compact.
     */
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize / 2;

    /**
     * Timeouts in milliseconds, where 0 means no limit. A zero requestTimeout also makes
     * checkCodeBaseInformation fall back to three minutes.
     */
    private final int requestTimeout;
    private final int locateTimeout;
    private int fragTimeout = 0;
    private final boolean finiteFragTimeout;
    /**
     * When true, interrupting a thread waiting for a reply or a fragment ends the wait with
     * NO_RESPONSE; otherwise the interrupt is only traced.
     */
    private final boolean allowUserInterrupt;

    /**
     * Set by setStreams. While it is non-null, port and host queries go to it instead of the
     * cached fields.
     */
    private TransportConnection transportConnection = null;

    /**
     * Object provided by connection manager to identify self to remove from
     * cache
     */
    private Object removeToken;

    /**
     * PMI interface
     */
    private PMIPlugin pmiServer;
    /**
     * Cached from the ORB by pmiInit and lsdInit. Either may be null, and every use checks for
     * that.
     */
    private LSDPlugin lsdPlugin;

    /**
     * Addressing Disposition to be used by the server for any LOC_NEEDS_ADDR
     * response messages.
     */
    private short addressingDisposition = 0;

    /**
     * GIOP Version of other ORB.
     */
    private short partnerMajor = -1;
    /**
     * -1 means the partner version is not yet known. setPartnerVersion sets all three together
     * exactly once.
     */
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    /**
     * Custom marshal stream format version used when the ORB marshals
     * IIOP-based value types.
     */
    private byte streamFormatVersion = 0;

    /**
     * Lock guarding the negotiated code sets.
     */
    private final Object codesetLock = new Object();

    /**
     * Addressing disposition lock
     */
    private final Object addrDispLock = new Object();

    /**
     * Reply service context lock
     */
    private final Object replyContextsLock = new Object();

    /**
     * Boolean value representing the state of CodeSet negotiation. If true, it
     * means the CodeSet info is successfully exchanged and can now be added to
     * the invocations
     */
    private boolean codeSetNegotiationCompleted = false;

    /**
     * Channel framework read and write contexts.
     */
    private MessageReader inputContext;
    /**
     * Channel framework reader and writer. setContext also installs them as inputStream and
     * outputStream.
     */
    private MessageWriter outputContext;

    /**
     * We are in the process of reading data.
     */
    private boolean processingInput = false;

    /**
     * Set true if using the channel framework.
     */
    private boolean useCFW = false;

    /**
     * Supply the connection information
     */
    private GIOPConnectionContext giopConnCtx;

    /**
     * Allow the Connection to close the callLink
     */
    private CallLink callLink;

    /**
     * Only returned by getGiopClientLink; nothing here assigns it.
     */
    private GIOPClientLink  giopClientLink;

    /**
     * Whether the partner sends a complete message header in the first
     * fragment.
     */
    private boolean fragHasCompleteMsgHdr = false;

    /**
     * WsByteBuffer to be released if one is created by the connection.
     */
    private boolean toReleaseCodeBaseServerIORBytes;

    // Instance data ends
    public ORB getORB() {
        return orb;
    }

    public LinkedList getFragmentsList(final int reqId) {
        // Returns null when no list is registered for the id; the int is boxed to match the
        // Integer keys used elsewhere.
        return (LinkedList) fragments.get(reqId);
    }

    /**
     * Sends a LocateRequest and interprets the LocateReply.
     *
     * @param reqId
     * @param objectIor
     * @param replacementIor
     * @param giopMajor
     * @param giopMinor
     * @param addressingDisposition
     * @return the forwarded IOR, or null if the object is here.
     */
    public IOR locate(final int reqId, final IOR objectIor, final IOR replacementIor, final byte giopMajor, final byte giopMinor,
            final short addressingDisposition) {
        // Starts with a retry count of zero, so at most one LOC_NEEDS_ADDRESSING_MODE reply is
        // followed by a resend.
        return _locate(reqId, objectIor, replacementIor, giopMajor, giopMinor, addressingDisposition, 0);
    }

    // LOC_NEEDS_ADDRESSING_MODE counter ensures we restart once only.
    private IOR _locate(final int reqId, final IOR objectIor, final IOR replacementIor, final byte giopMajor, final byte giopMinor,
            final short addressingDisposition, int locNeedsAddressingModeCounter) {
        /*
         * Construct and send the locate request message.
         */
        final LocateRequestMessage locateRequestMessage = new LocateRequestMessage(reqId, objectIor, replacementIor, giopMajor, giopMinor,
                addressingDisposition);

        // Create a locate request message.

        final IIOPOutputStream locateRequestOutputStream = (IIOPOutputStream) orb.newOutputStream(this, giopMajor, giopMinor);

        // If using WorkItems CFW will send the data. Otherwise, we (RMI) do.
        if (useCFW == false) {
            // Without the channel framework the header and body are marshalled into the stream
            // here. With it, only setMessage attaches the message and the framework writes it.
            locateRequestMessage.write(locateRequestOutputStream);
        }

        // Manually set the message since we didn't create it with make().
        locateRequestOutputStream.setMessage(locateRequestMessage);

        /*
         * Now read the status. Interpret the status. Read in the IOR if any.
         */

        final IIOPReader response = send(locateRequestOutputStream, RESPONSE_EXPECTED);

        // send has already thrown any SystemException the wait produced, so this is a real
        // LocateReply for reqId.
        final LocateReplyMessage locateReplyMessage = (LocateReplyMessage) response.getMessage();

        // Status 0 throws OBJECT_NOT_EXIST, 1 returns null, 2 reads an IOR from the reply body, 4
        // rethrows the carried exception, and 5 resends once with the partner's disposition. Any
        // other value, including 3, throws INTERNAL.
        switch (locateReplyMessage.getLocateReplyStatus()) {

            case 0: { // UNKNOWN_OBJECT
                throw new OBJECT_NOT_EXIST("LocateRequest " + reqId + " received LocateReply.UNKNOWN_OBJECT", 0x4942FC01, CompletionStatus.COMPLETED_NO);
            }

            case 1: { // OBJECT_HERE
                return null;
            }

            case 2: { // OBJECT_FORWARD

                // The forwarded IOR follows the LocateReply header in the same stream.
                final com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);

                // the conversion from response to CDRReader always works
                ior.read((CDRReader)response);

                return ior;
            }

            case 4: { // LOC_SYSTEM_EXCEPTION
                // The reply carried a system exception, which is rethrown to the caller as-is.
                throw locateReplyMessage.getSystemException();
            }

            case 5: { // LOC_NEEDS_ADDRESSING_MODE
                // Save addressing disposition.

                final short nextAddressingDisposition = locateReplyMessage.getAddressingDisposition();

                // resend the modified locate request message once.
                if (locNeedsAddressingModeCounter > 0) {
                    // A second LOC_NEEDS_ADDRESSING_MODE ends the retry. For example, the first
                    // call passes 0, the resend passes 1, and a repeat of status 5 on the resend
                    // lands here.
                    throw new INTERNAL("LocateRequest " + reqId + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice", 0x4942F5B9,
                            CompletionStatus.COMPLETED_NO);
                }
                locNeedsAddressingModeCounter++;

                // Reusing reqId is possible because send's finally block removed the first
                // out_calls entry before this resend registers a new one.
                return _locate(reqId, objectIor, replacementIor, giopMajor, giopMinor, nextAddressingDisposition, locNeedsAddressingModeCounter);
            }

            default: {
                throw new INTERNAL("LocateRequest " + reqId + " received unknown LocateReply status: " + locateReplyMessage.getLocateReplyStatus(),
                        0x4942F585, CompletionStatus.COMPLETED_NO);
            }
        }

    }

    /**
     * Logical clock shared by all connections. Each send stamps timeStamp with the next value, so
     * a lower stamp means an older last send.
     */
    private static AtomicLong globalTimeCounter = new AtomicLong(0);

    private static long nextGlobalTimeStamp() {
        return globalTimeCounter.incrementAndGet();
    }

    /**
     * Reads the clock without advancing it.
     */
    private static long getGlobalTimeStamp() {
        return globalTimeCounter.get();
    }

    /**
     * Returns true if no use meter is recorded for the current thread.
     */
    public boolean usedOnCurrentThread() {
        // Returns true when the current thread has never called send on this connection, because
        // only send stores a UseMeter.
        return threadLocal.get() == null;
    }

    /**
     * Supplied by the connection manager; send adds this connection back to it when multiplexed
     * usage falls to zero.
     */
    private Collection freeList = null;

    @Override
    public void setFreeList(final Collection l) {
        freeList = l;
    }

    @Override
    public Collection getFreeList() {
        return freeList;
    }

    private AtomicBoolean taken = new AtomicBoolean(false);

    @Override
    public boolean checkAndGrab() {
        // Atomic claim: only the first caller gets true, until send resets taken after usage drops
        // to zero.
        return taken.compareAndSet(false, true);
    }

    @Override
    public boolean isServer() {
        return isServer;
    }

    /**
     * Number of current users of a multiplexed connection. It is adjusted through
     * incrementUseCount and decrementUseCount, and decremented by send after a successful write.
     */
    private AtomicInteger usage = new AtomicInteger(0);

    @Override
    public int getUsage() {
        return usage.get();
    }

    @Override
    public int incrementUseCount() {
        return usage.incrementAndGet();
    }

    @Override
    public int decrementUseCount() {
        return usage.decrementAndGet();
    }

    /**
     * Computes a suitability factor for this connection to be assigned to the
     * current thread to avoid cross thread reuse where possible.
     */
    @Override
    public long considerForCurrentThread() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(8196L, this, "considerForCurrentThread:650");
        }
        // The result is (sends by all threads minus this thread's last send position) times usage.
        // With useCount 10, this thread last at 7 and usage 2, the result is 6.
        final UseMeter threadUseCount = (UseMeter) threadLocal.get();
        long suitability = 0L;
        if (threadUseCount != null) {
            suitability -= threadUseCount.lastUse;
        }
        synchronized (countMutex) {
            suitability += useCount;
            // Zero happens when this thread made the latest send, or when nothing has been sent
            // yet. Both return Long.MIN_VALUE instead of a product.
            if (suitability == 0L) {
                return Long.MIN_VALUE;
            }
        }

        // usage is read without countMutex, so the factor can change between the two reads.
        suitability *= usage.get();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(8196L, this, "considerForCurrentThread:674", "suitability = " + suitability);
        }

        return suitability;
    }

    /**
     * returns true if the connection is more stale than the given one.
     */
    @Override
    public boolean isMoreStaleThan(final ORBConnection other) {
        if (other == null) {
            return true;
        }
        // other must be a Connection, or the cast throws ClassCastException. A null other counts
        // as fresher, so this returns true.
        if (this.timeStamp < ((Connection) other).timeStamp) {
            return true;
        }
        return false;
    }

    /**
     * What local port is this Connection using. If there is an underlying
     * transport, then it is queried, otherwise the cached value, if any, is
     * returned.
     */
    @Override
    public synchronized int getLocalPort() {
        // Live transport values take precedence; the cached value is -1 until purge_calls fills
        // it.
        if (transportConnection != null) {
            return transportConnection.getLocalPort();
        }
        return localPort;
    }

    /**
     * What local host is this Connection using. If there is an underlying
     * transport, then it is queried, otherwise the cached value, if any, is
     * returned.
     */
    @Override
    public synchronized String getLocalHost() {
        if (transportConnection != null) {
            return transportConnection.getLocalHost();
        }
        return localHost;
    }

    /**
     * Single point to modify and change state.
     */
    private synchronized void setState(final State state) {
        this.state = state;
        // Wakes threads blocked in waitForStateChange, which checks and waits under the same
        // monitor.
        notifyAll();
    }

    /**
     * Waits for the state to be changed. Uses indefinite wait.
     */
    private synchronized void waitForStateChange(final State currentState) {
        // Loops while the state still equals currentState, with no timeout. Interrupts are
        // swallowed, so callers of checkEstablished or isClosed stay blocked until something
        // leaves OPENING.
        while (this.state == currentState) {
            try {
                this.wait();
            } catch (final InterruptedException e) {
            }
        }
    }

    public void pmiInit() {
        if (orb != null) {
            // Caches the ORB's PMI plugin; requestBegins and requestEnds report to it when it is
            // non-null.
            pmiServer = orb.getPMIServer();
        }
    }

    public void lsdInit() {
        if (orb != null) {
            lsdPlugin = orb.getLSDPlugin();
        }
    }

    /**
     * Creates a connection.
     *
     * @param orb
     *            ORB for which the connection is being created.
     * @param server
     *            ServerGIOP reference (if created on the server side).
     * @param isServer
     *            True if created on server side.
     *
     */
    public Connection(final ORB orb, final ServerGIOP server, final boolean isServer) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "<init>:797");
        }

        this.orb = (com.ibm.CORBA.iiop.ORB) orb;
        this.server = server;

        fragments = new Hashtable();

        // The buffer is sized from the ORB, and halfBufferSize becomes the usual read target for
        // createInputStream.
        bufferSize = orb.getBufferSize();
        halfBufferSize = bufferSize / 2;
        buf = new byte[bufferSize];

        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        // A zero fragment timeout means getNextFragment waits without a deadline.
        finiteFragTimeout = (0 != fragTimeout);
        allowUserInterrupt = orb.getAllowUserInterrupt();

        addressingDisposition = orb.getAddressingDisposition();

        // isServer only ever becomes true here; client connections keep the default false.
        if (isServer) {
            this.isServer = true;
        }

        // Writers block in checkEstablished until setStreams or setContext moves the state to
        // ESTABLISHED.
        state = State.OPENING;

        pmiInit(); // cache the pmi instance
        lsdInit(); // cache the LSD instance
        connectionMultiplicity = orb.getConnectionMultiplicity();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "<init>:835");
        }
    }

    /**
     * Note the remote ORB's version number. The version is set once; later
     * differing values are only traced.
     *
     * @param major
     *            the GIOP major version to set.
     * @param minor
     *            the GIOP minor version to set.
     * @param extendedVersion
     *            the extended partner version.
     * @see PartnerVersion
     */
    public void setPartnerVersion(final short major, final short minor, final short extendedVersion) {

        // Synchronise the set-once definitions of the version.
        if ((partnerMajor == -1) && (major != -1)) {
            // The unlocked test is repeated under the monitor, so concurrent first setters apply
            // only one version. A major of -1 never counts as a setting.
            synchronized (this) {
                if (partnerMajor == -1) {

                    partnerMajor = major;
                    partnerMinor = minor;
                    partnerExtended = extendedVersion;

                    // Computed once from the extended version; partnerSendCompleteMsgHeader
                    // reports it.
                    fragHasCompleteMsgHdr = PartnerVersionUtil.hasCompleteHeaderInFirstFragment(partnerExtended);

                    Trc.info("partnerVersion=0x", Trc.hex(major), ":", Trc.hex(minor), ":", Trc.hex(extendedVersion), CLASS, "setPartnerVersion:852");
                    return;
                }
            }
        }
        // Reached after the first set, or when the incoming major is -1. Any difference is traced,
        // but the stored version never changes.
        if (partnerMajor != major || partnerMinor != minor || partnerExtended != extendedVersion) {
            Trc.info("PartnerVersion conflict: received 0x", Trc.hex(major), ":", Trc.hex(minor), ":", Trc.hex(extendedVersion),
                    ". Already set to 0x", Trc.hex(partnerMajor), ":", Trc.hex(partnerMinor), ":", Trc.hex(partnerExtended), CLASS, "setPartnerVersion:866");
        }
    }

    public boolean partnerSendCompleteMsgHeader() {
        return fragHasCompleteMsgHdr;
    }

    /**
     * Get the remote ORB's major version. The value is read under the lock
     * while it is not yet set.
     *
     * @return Major version number.
     *
     * @see PartnerVersion
     */
    @Override
    public short getPartnerMajor() {
        // While unset, the read is taken under the monitor to see a concurrent setPartnerVersion.
        // Once set, the fields never change, so the unlocked read is enough.
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMajor;
            }
        }
        return partnerMajor;
    }

    /**
     * Get the remote ORB's minor version. The value is read under the lock
     * while the version is not yet set.
     *
     * @return Minor version number.
     *
     * @see PartnerVersion
     */
    @Override
    public short getPartnerMinor() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMinor;
            }
        }
        return partnerMinor;
    }

    /**
     * Get the remote ORB's extended version. The value is read under the lock
     * while the version is not yet set.
     *
     * @return Extended version number.
     *
     * @see PartnerVersion
     */
    @Override
    public short getPartnerExtended() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerExtended;
            }
        }
        return partnerExtended;
    }

    /**
     * Get the streamFormatVersion to be used by the ORB to marshal IIOP-based
     * value types.
     */
    @Override
    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**
     * Note the remote ORB's stream format version. The first value wins;
     * later differing values are only traced.
     *
     * @param streamFormatVersion
     */
    public void setStreamFormatVersion(final byte streamFormatVersion) {

        // Zero means unset, and the first non-zero value wins. For example, receiving 2 then 1
        // keeps 2 and traces a conflict; receiving 0 leaves the field free.
        if (this.streamFormatVersion == 0) {
            this.streamFormatVersion = streamFormatVersion;
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "setStreamFormatVersion:931", "streamFormatVersion=" + streamFormatVersion);
            }
        } else if (this.streamFormatVersion != streamFormatVersion) {
            ORBRas.orbTrcLogger.trace(4112L, this, "setStreamFormatVersion:935", "StreamFormatVersion conflict: received=" + streamFormatVersion
                    + ", already set=" + this.streamFormatVersion);
        }
    }

    /**
     * Negotiates code sets with the IOR and adds the CodeSets service context
     * to the given list.
     */
    private void addCodesetsContextIfPossible(final ArrayList contexts, final IOR ior) {
        // An IOR without a code set component adds nothing and leaves codeSetNegotiationCompleted
        // false, so getServiceContexts tries again on a later IOR.
        final CodeSetComponentInfo cinfo = (CodeSetComponentInfo) ior.getCodeSetComponentInfo();
        if (cinfo != null) {
            // Negotiation is done against this ORB's own code set component. A null result means
            // no common code set, so no context is added, but negotiation still counts as
            // completed.
            final com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext codeSetContext = (CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(cinfo);

            // now set the codesets for this connection, with no context when none is common.
            if (codeSetContext != null) {
                setCodeSets(codeSetContext.getCharCodeSet(), codeSetContext.getWCharCodeSet());

                // now create the service context object for the codeset info and set it.
                final com.ibm.CORBA.iiop.CDROutputStream s = orb.newOutputStream();
                // The first octet of the encapsulation records the byte order, as CDR
                // encapsulations require.
                s.putEndian();

                codeSetContext.write(s);

                // 1 is the CodeSets service context id
                final ServiceContext cssc = com.ibm.CORBA.iiop.ORB.createServiceContext(1, s.toByteArray());

                // The context is built from toByteArray before releaseBuffer hands the stream's
                // buffer back.
                contexts.add(cssc);

                s.releaseBuffer();
            }

            // Set even when no common code set was found, so renegotiation is not attempted again
            // for this connection.
            codeSetNegotiationCompleted = true;

            Trc.info("CodeSet Negotiation Completed", CLASS, "negotiateCodesets:974");
        }
    }

    /**
     * The partner identity context is always first. The stream format version context is added
     * only when the requested GIOP version advertises it.
     */
    private void addInitialContexts(final ArrayList contexts, final byte major, final byte minor) {

        // Set basic partner identity
        contexts.add(orb.getPartnerServiceCtx());

        // Add CustomMarshalStreamFormatVersion if required.
        final GIOPVersion giopVersion = GIOPVersion.getGIOPVersion(major, minor);

        if (giopVersion.advertiseCustomMarshalStreamFormatVersion()) {
            contexts.add(orb.getStreamFormatVersionCtx());
        }
    }

    /**
     * Add CodeBase information
     *
     * @param contexts
     */
    private void addCodeBaseContext(final ArrayList contexts) {

        // Only if CODE_BASE is supported
        if (orb.getCbSupported()) {
            // Only when the ORB supports CODE_BASE: the ORB's codebase servant reference is
            // written into an encapsulation carried as context id 6.
            final IIOPOutputStream s = (IIOPOutputStream) orb.newOutputStream(this);
            s.putEndian();
            s.write_Object(orb.getCodeBaseServant(this));
            // 6 is the SendingContextRunTime service context id
            final ServiceContext cbsc = com.ibm.CORBA.iiop.ORB.createServiceContext(6, s.toByteArray());
            contexts.add(cbsc);
            s.releaseBuffer();
        }

    }

    /**
     * Sets up the standard connection contexts
     *
     * @param contexts
     */
    private void setConnectionContexts(final ArrayList contexts) {
        // Also resets postInitialRequestContexts and drops requestContexts, so a rebuilt
        // connection context set is resent until the partner's initial contexts are seen again.
        connectionContexts = new ServiceContext[contexts.size()];
        contexts.toArray(connectionContexts);
        postInitialRequestContexts = false;
        requestContexts = null; // contexts can only be renegotiated by resetting connectionContexts
    }

    /**
     * Used to ensure that the correct client or server side contexts are
     * available.
     *
     * If the contexts are set, then return the initial context set. Otherwise
     * send everything available.
     */
    public final synchronized ServiceContext[] getServiceContexts(final IOR ior, final byte major, final byte minor) {

        // Bootstrap IORs get only the partner identity, and nothing is cached. The first
        // non-bootstrap call builds and caches the connection contexts, for example partner
        // identity, stream format version, code sets and codebase.
        if (ior.isBootstrap()) {

            // return the basic partner id
            return new ServiceContext[] { orb.getPartnerServiceCtx() };

        } else if (connectionContexts == null) {

            // create and send initial request contexts

            // build the 'first' set of contexts
            final ArrayList contexts = new ArrayList();

            // Runs under this object's monitor, the same one used by setState and purge_calls, so
            // context building and state changes never overlap.
            addInitialContexts(contexts, major, minor);

            // Check for code sets.
            addCodesetsContextIfPossible(contexts, ior);

            // Add the Code_Base service context.
            addCodeBaseContext(contexts);

            setConnectionContexts(contexts);

            return connectionContexts;

        } else if (!codeSetNegotiationCompleted && (ior.getCodeSetComponentInfo() != null)) {

            // codeset component info may not have been known first time around, try again.
            // get the previous contexts as these have to be sent again

            final ArrayList contexts = new ArrayList(Arrays.asList(connectionContexts));

            // Check for code sets.
            addCodesetsContextIfPossible(contexts, ior);

            // The earlier contexts plus the new code set context replace the cached set and are
            // all sent again.
            setConnectionContexts(contexts);

            return connectionContexts;

        }

        // Until the initial request contexts have been seen, keep sending the
        // connection contexts.
        if (!isPostInitialRequestContexts()) {
            // Until setPostInitialRequestContexts is called, every request repeats the full
            // connection context set.
            return connectionContexts;

        }
        // requestContexts is built once per connection context set, according to ORB policy and
        // what the partner version says about caching.
        if (requestContexts == null) {

            // Create the request contexts according to the policy in use.
            if (orb.alwaysSendConnectionContexts()) {

                // Explicitly send contexts every time.
                requestContexts = connectionContexts;

            } else if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {

                final ArrayList contexts = new ArrayList();

                // Partners that do not cache contexts get the partner identity and stream format
                // contexts again, but not code sets or codebase.
                addInitialContexts(contexts, major, minor);

                requestContexts = new ServiceContext[contexts.size()];
                contexts.toArray(requestContexts);

            } else {
                // Don't send contexts with standard requests if the partner ORB
                // caches them.
                requestContexts = new ServiceContext[0];
            }
        }

        // With a caching partner this is an empty array, so later requests carry no connection
        // contexts.
        return requestContexts;
    }

    /**
     * If already priming the connection or client ORB doesn't support caching
     * then we need to send initial reply context. We must initialise with an
     * array of size 0.
     *
     */
    public final ServiceContext[] getServiceContextReplyList() {

        // return if we have priming and settings are cached partner side

        if (orb.alwaysSendConnectionContexts() || !isPostInitialReplyContexts()) {

            // synchronize the membership update
            synchronized (replyContextsLock) {
                // Built once under replyContextsLock. It holds the codebase context (id 6)
                // followed by the partner identity when CODE_BASE is supported, and only the
                // partner identity otherwise.
                if (replyContexts == null) {
                    if (orb.getCbSupported()) {
                        replyContexts = new ServiceContext[2];

                        final IIOPOutputStream s = (IIOPOutputStream) orb.newOutputStream(this);

                        s.putEndian();
                        s.write_Object(orb.getCodeBaseServant(this));

                        // 6 is the SendingContextRunTime service context id
                        replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(6, s.toByteArray());
                        s.releaseBuffer();

                        // and this ORB's partner version, which the client reads from the reply
                        replyContexts[1] = orb.getPartnerServiceCtx();

                    } else {
                        replyContexts = new ServiceContext[] { orb.getPartnerServiceCtx() };
                    }
                }
            }
            // Returns the shared cached array; a null return below means no reply contexts should
            // be sent.
            return replyContexts;

        }

        // null returned as an indication that we have already negotiated and are NOT forcing
        return null;

    }

    /**
     * Set the addressing disposition to be used as part of a LOC_NEEDS_ADDR
     * message.
     *
     */
    public void setAddressingDisposition(final short addressingDisposition) {
        // addrDispLock guards this field against concurrent readers using
        // getAddressingDisposition.
        synchronized (addrDispLock) {
            this.addressingDisposition = addressingDisposition;
        }
    }

    /**
     * Get the addressing disposition to be used as part of a LOC_NEEDS_ADDR
     * message.
     *
     */
    public short getAddressingDisposition() {
        synchronized (addrDispLock) {
            return addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts() {
        return postInitialReplyContexts;
    }

    /**
     * Note that we have seen initial request contexts
     */
    public void setPostInitialRequestContexts() {
        // Once set, getServiceContexts moves on from connectionContexts to requestContexts;
        // setConnectionContexts clears it again.
        postInitialRequestContexts = true;
    }

    /**
     * Note that we have seen initial reply contexts
     */
    public void setPostInitialReplyContexts() {
        // Set by sendReply after a reply carrying the initial contexts, when the partner caches
        // them.
        postInitialReplyContexts = true;
    }

    /**
     * Sets the ByteBuffers of code base IOR and unsets the codeBaseServerIOR.
     *
     * @param codeBaseServerIORBytes
     * @param toReleaseCodeBaseServerIORBytes
     */
    public void setCodeBaseRefBytes(final WsByteBuffer[] codeBaseServerIORBytes, final boolean toReleaseCodeBaseServerIORBytes) {
        // The flag records whether this connection owns the buffers. setCodeBaseRef releases them
        // later only when the flag is true.
        synchronized (codeBaseServerIORLock) {
            this.codeBaseServerIORByteArray = null;
            this.codeBaseServerIORBytes = codeBaseServerIORBytes;
            this.toReleaseCodeBaseServerIORBytes = toReleaseCodeBaseServerIORBytes;

            // Unset the codeBaseServerIOR
            this.codeBaseServerIOR = null;

            // Unset the codeBaseDelegate
            this.codeBaseDelegate = null;
        }
    }

    /**
     * <p>
     * Sets the byte array of CodeBase IOR and wakes threads waiting for it.
     * Also sets codeBaseServerIORBytes and codeBaseServerIOR to null.
     * </p>
     *
     * @param codeBaseServerIORByteArray
     */
	public void setCodeBaseRefByteArray(final byte[] codeBaseServerIORByteArray) {
		// The byte array is set under its own lock first, since a thread waiting
		// for it may hold codeBaseServerIORLock.
		synchronized (codeBaseByteArrayLock) {
			// Assigned and announced under the inner lock first, so a thread waiting in
			// checkCodeBaseInformation wakes without needing codeBaseServerIORLock.
			this.codeBaseServerIORByteArray = codeBaseServerIORByteArray;
			this.codeBaseByteArrayLock.notifyAll();
		}

		// The other forms are cleared afterwards under the outer lock, leaving the byte array as
		// the one source.
		synchronized (codeBaseServerIORLock) {
			// Unset the codeBaseServerIORBytes
			this.codeBaseServerIORBytes = null;

			// Unset the codeBaseServerIOR
			this.codeBaseServerIOR = null;

			// Unset the codeBaseDelegate
			this.codeBaseDelegate = null;
		}
	}

    /**
     * Retrieves all CodeBase IOR dependent data
     *
     * @return WsByteBuffer[] containing CodeBase IOR
     */
    public WsByteBuffer[] getCodeBaseRefBytes() {
		synchronized (codeBaseServerIORLock) {
			// Existing buffers are returned unchanged; otherwise they are derived and cached from
			// the IOR or the byte array.
			if (codeBaseServerIORBytes == null) {

				// If only the code base IOR is available, serialise it into a byte array
				if ((codeBaseServerIORByteArray == null) && (codeBaseServerIOR != null)) {

					// When only the IOR is known, it is written with its byte-order octet into a
					// byte array that is cached as well.
					final com.ibm.CORBA.iiop.CDROutputStream outStream = orb.newOutputStream();
					outStream.putEndian();
					codeBaseServerIOR.write(outStream);

					codeBaseServerIORByteArray = outStream.toByteArray();
					outStream.releaseBuffer();

				}

				// If codeBaseServerIORByteArray is not null, now we do have the codebase IOR in byte[] format available
				if (codeBaseServerIORByteArray != null) {
					// The byte array is wrapped into a single pooled buffer.
					// toReleaseCodeBaseServerIORBytes is not changed for it.
					WsByteBuffer[] wsb = new WsByteBuffer[1];

					wsb[0] = WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray);
					codeBaseServerIORBytes = wsb;

				}
			}

			// Return codeBaseServerIORBytes
			return codeBaseServerIORBytes;
		}
	}

    /**
     * Sets codeBaseServerIOR. Also unsets the codeBaseServerIORBytes
     *
     * @param codeBaseServerIOR
     */
    @Override
    public void setCodeBaseRef(final IOR codeBaseServerIOR) {

        synchronized (codeBaseServerIORLock) {
            // A differing codebase IOR is warned about but still replaces the old one.
            if ((this.codeBaseServerIOR != null) && (!this.codeBaseServerIOR.isEquivalent(codeBaseServerIOR))) {
                Trc.warn("codeBaseRef conflict: ", codeBaseServerIOR.stringify(), " replacing ", this.codeBaseServerIOR.stringify(), CLASS, "setCodeBaseRef:1267");
            }

            // Unset the codeBaseServerIORByteArray
            this.codeBaseServerIORByteArray = null;

            // Unset the codeBaseServerIORBytes, releasing them if owned
            if (this.codeBaseServerIORBytes != null) {
                // Buffers are released only when setCodeBaseRefBytes marked them as owned by this
                // connection.
                if (toReleaseCodeBaseServerIORBytes) {
                    WsByteBufferUtils.releaseBufferArray(codeBaseServerIORBytes);
                }
                this.codeBaseServerIORBytes = null;
            }

            // Set the codeBaseServerIOR
            this.codeBaseServerIOR = codeBaseServerIOR;

            // Unset the codeBaseDelegate
            this.codeBaseDelegate = null;

        }
    }

    /**
     * Retrieves CodeBase Ref
     *
     * @return IOR
     */
    @Override
    public IOR getCodeBaseRef() {
        synchronized (codeBaseServerIORLock) {
            // Derivation order: wait for the bytes if no form is known and the channel framework
            // is not in use. Then ask the connection info of a linked context, and finally parse
            // the byte array.
            if (codeBaseServerIOR == null) {
                if ((codeBaseServerIORBytes == null) && (codeBaseServerIORByteArray == null)) {
                    if (!useCFW) {
                        // May block for up to the request timeout, or three minutes, and then
                        // throws MARSHAL.
                        checkCodeBaseInformation();
                    }
                }
                // A link, if present, may cache the CodeBase IOR.
                final GIOPConnectionInfo gci = giopConnCtx == null ? null : giopConnCtx.getGIOPConnectionInfo();
                // Another GIOPConnectionInfo may already hold a parsed IOR for these bytes; the
                // buffers are derived first because that lookup takes them.
                if (gci != null && gci != this) {
                    if (codeBaseServerIORBytes == null) {
                        codeBaseServerIORBytes = getCodeBaseRefBytes();
                    }
                    codeBaseServerIOR = gci.getCodeBaseRef(codeBaseServerIORBytes);

                }

                if (codeBaseServerIOR == null) {
                    if (codeBaseServerIORByteArray == null) {
                        // The byte array is rebuilt from the buffers when only the buffers are
                        // known.
                        codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);
                    }
                    // The stream is created in a privileged block, so its construction runs with
                    // this class's permissions.
                    final CDRInputStream inStream = (CDRInputStream) AccessController.doPrivileged(new PrivilegedAction() {
                        @Override
						public Object run() {
                            return new CDRInputStream(orb, codeBaseServerIORByteArray, codeBaseServerIORByteArray.length);
                        }
                    });

                    // Consumes the byte-order octet that getCodeBaseRefBytes or the sender wrote
                    // before the IOR.
                    inStream.consumeEndian();

                    final com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);

                    ior.read(inStream);
                    Trc.info(ior.stringify(), CLASS, "getCodeBaseRef:1328");

                    codeBaseServerIOR = ior;

                    // store this to the link
                    if (gci != null) {
                        // The parsed IOR is cached back into the linked connection info, so other
                        // users of that context need not parse it again.
                        gci.cacheCodeBaseRef(codeBaseServerIOR, codeBaseServerIORBytes);
                    }
                }

                // Attach this connection to the codebase IOR profile when the
                // partner uses the same connection for callbacks.
                final Profile profile = codeBaseServerIOR.getProfile();
                // When the partner's extended version says callbacks reuse this connection, the
                // codebase profile is bound to this connection; cleanUp unbinds it.
                if (profile instanceof com.ibm.rmi.Profile && PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())) {

                    Trc.info("Adding Connection to codebase IOR profile", CLASS, "getCodeBaseRef:1340");

                    ((com.ibm.rmi.Profile) profile).setConnection(this);
                }

            }
            return codeBaseServerIOR;
        }
    }

    /**
     * Waits for the CodeBase IOR byte array to be set, and throws MARSHAL if
     * it is still missing after the timeout.
     */
    private void checkCodeBaseInformation() {

        // The first test is made without any lock; the test is repeated under
        // codeBaseByteArrayLock before waiting.
        if (codeBaseServerIORByteArray == null) {

            // Use the request timeout if set, otherwise three minutes.
            long timeout;
            if (requestTimeout != 0) {
                timeout = requestTimeout;
            } else {
                // 3 * 60 * 1000 = 180000 ms when no request timeout is configured.
                timeout = 3 * 60 * 1000;
            }

            synchronized (codeBaseByteArrayLock) {
                if (codeBaseServerIORByteArray == null) {
                    Trc.info("codeBaseServerIORByteArray has not been set .. Begin waiting", CLASS, "checkCodeBaseInformation");

                    try {
                        // One wait only: a notify from setCodeBaseRefByteArray, the timeout or an
                        // interrupt ends it, and the null test below decides the result.
                        codeBaseByteArrayLock.wait(timeout);
                    } catch (final InterruptedException ex) {
                    }
                }
            }
            if (codeBaseServerIORByteArray == null) {
                throw new org.omg.CORBA.MARSHAL(
                        "SENDING_RUNTIME_CONTEXT is not set .. Timed out after " + timeout + " ms"
                );
            }
        }
    }

    /**
     * Retrieves CodeBase IOR
     *
     * @return IOR
     */
    @Override
    public IOR getCodeBaseRef(final WsByteBuffer[] codeBaseServerIORBytes) {
        // The buffers argument is ignored; the connection's own codebase state is used.
        return getCodeBaseRef();
    }

    /**
     * Sets codeBaseServerIOR. Also unsets the codeBaseServerIORBytes
     *
     * @param codeBaseServerIOR
     */
    @Override
    public void cacheCodeBaseRef(final IOR codeBaseServerIOR, final WsByteBuffer[] codeBaseServerIORBytes) {
        // The buffers argument is ignored and the buffers this connection holds are cleared by
        // setCodeBaseRef.
        setCodeBaseRef(codeBaseServerIOR);
    }

    /**
     * This one will negotiate and return the codeset component info to the
     * stubs
     */
    private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(final com.ibm.CORBA.iiop.CodeSetComponentInfo cinfo) {
        // Negotiates against the ORB's component and records the result; a null context leaves the
        // code sets untouched.
        final com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext codeSetContext = (CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(cinfo);
        if (codeSetContext != null) {
            setCodeSets(codeSetContext.getCharCodeSet(), codeSetContext.getWCharCodeSet());
        }
        return codeSetContext;
    }

    /**
     * Set code sets. If this code detects a conflict where the codeset
     * service context has been received twice with different definitions then
     * the original definition wins.
     */
    @Override
    public void setCodeSets(final int char_data, final int wchar_data) {
        synchronized (codesetLock) {
            // The first value for each code set wins. For example, setting (A, B) and then (C, B)
            // keeps char A and logs a conflict.
            if (tcsChar == 0) {
                tcsChar = char_data;
            } else if (tcsChar != char_data) {
                Trc.warn("charSet conflict: received ", Trc.str(char_data), " already set to ", Trc.str(tcsChar), CLASS, "setCodeSets:1421");
            }
            if (tcsWChar == 0) {
                tcsWChar = wchar_data;
            } else if (tcsWChar != wchar_data) {
                Trc.warn("wcharSet conflict: received ", Trc.str(wchar_data), " already set to ", Trc.str(tcsWChar), CLASS, "setCodeSets:1428");
            }
        }

    }

    /**
     * @return the codeset used for the char and string data types.
     */
    @Override
    public int getCharCodeSet() {
        synchronized (codesetLock) {
            return tcsChar;
        }
    }

    /**
     * @return the codeset used for the wchar and wstring data types.
     */
    @Override
    public int getWCharCodeSet() {
        synchronized (codesetLock) {
            return tcsWChar;
        }
    }

    /**
     * @return the FVD provider (client side).
     */
    @Override
    public CodeBase getFVDCodeBase() {
        synchronized (codeBaseServerIORLock) {
            if (codeBaseDelegate == null) {
                // Built lazily from getCodeBaseRef and dropped by every codebase setter, so it
                // always matches the current IOR. The nested lock taken in getCodeBaseRef is the
                // same reentrant monitor.
                codeBaseDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
            }
            return codeBaseDelegate;
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    public void setVersionIdSent() {
        versionIdSent = true;
    }

    /**
     * Create an input stream for a connection. May block on input.
     */
    public IIOPInputStream createInputStream() throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:1507");
        }

        // The 12-byte GIOP header carries the message size, so at least that much must be buffered
        // before parsing.
        int amountRequested = 12; // 12 bytes is the GIOP message header
        int length;

        // Bytes left over from earlier reads that follow the previous message. If fewer than 12
        // are buffered, the read below asks for the missing header bytes and tries to fill up to
        // halfBufferSize.
        bytesAlreadyRead = endDataOffset - startMsgOffset;

        byte betterBuf[] = null;

        // if there isn't enough data available for a header
        if (bytesAlreadyRead < amountRequested) {
            // if the buffer is mostly used, move the remaining data to a fresh one
            if (endDataOffset > (0.8 * halfBufferSize)) {
                // copy from the old memory to the new
                betterBuf = buf;
                // Compaction: with bufferSize 2048, half is 1024 and the threshold 819.2. If
                // endDataOffset is 900 with 5 unread bytes, those 5 move to offset 0 of a fresh
                // array, leaving the old array as it was.
                buf = new byte[bufferSize];

                System.arraycopy(betterBuf, startMsgOffset, buf, 0, bytesAlreadyRead);
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
                // betterBuf later means the message did not fit into buf, so it must be null after
                // compaction.
                betterBuf = null;
            }
            // read first time will try and get the whole capacity
            readMoreData(buf, // buffer to be filled
                    endDataOffset, // start to fill from for the first byte
                    amountRequested - bytesAlreadyRead, // minimum_to_read
                    halfBufferSize - endDataOffset, // amount to try to read
                    (0 == bytesAlreadyRead));
        }

        Message msg = null;

        try {
            // Parses the header at startMsgOffset. A minor version above the ORB's maximum gets a
            // MessageError reply before the exception propagates.
            msg = Message.createMessage(buf, startMsgOffset);
            if (msg.getGIOPMinor() > orb.getMaxGIOPMinor()) {
                throw new GIOPVersionException(msg.getGIOPMajor() + "." + msg.getGIOPMinor());
            }
        } catch (final GIOPVersionException e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "createInputStream:1548", "Exception=" + e);
            }
            sendGIOPExceptionMessage(e);
            throw e;
        }

        int size = msg.getSize();

        // the size covers at least the GIOP message header
        if (size < amountRequested) {
            // The size counts the whole message including its 12-byte header, so anything smaller
            // is malformed.
            throw new MARSHAL("Invalid GIOP message size: " + size);
        }

        // Only the first message fixes the connection's GIOP version, which sendCloseConnection
        // uses.
        if (firstMessage) {
            GIOPMajor = msg.getGIOPMajor();
            GIOPMinor = msg.getGIOPMinor();
            firstMessage = false;
        }

        // do we need a bigger buffer?
        if (size > buf.length - startMsgOffset) {
            // The message does not fit in the rest of buf. For example, with bufferSize 2048,
            // start 1000 and size 1500 only 1048 bytes remain, so a 1500-byte array gets the
            // buffered bytes copied to its front.
            betterBuf = new byte[size];
            // bring across the contents of the smaller buffer
            System.arraycopy(buf, startMsgOffset, betterBuf, 0, bytesAlreadyRead);
        }

        // get the rest of the message
        if (size > bytesAlreadyRead) {
            if (betterBuf == null) {
                // the amount we try to read will only take the buffer part upto the middle
                if (startMsgOffset + size > (0.8 * halfBufferSize)) {
                    // If the message reaches past 80% of the first half, exactly the remainder is
                    // read. Otherwise the read fills up to halfBufferSize, which may also buffer
                    // following messages.
                    length = size - bytesAlreadyRead;
                } else {
                    // Example: half 1024, start 0, size 100, endDataOffset 12 gives a read of at
                    // least 88 bytes and at most 1012.
                    length = halfBufferSize - endDataOffset;
                }
                // read the rest of the data
                readMoreData(buf, endDataOffset, // start to fill from for the first byte
                        size - bytesAlreadyRead, // minimum_to_read
                        length, // amount to try to read
                        false);
            } else {
                // The remainder goes into betterBuf after the copied bytes, and exactly that much
                // is requested so no later message is consumed.
                length = size - bytesAlreadyRead;
                // read the rest of the data
                readMoreData(betterBuf, bytesAlreadyRead, // start to fill from for the first byte
                        length, // minimum_to_read
                        length, //  amount to try to read
                        false);
            }
        }

        IIOPInputStream stream = null;

        if (betterBuf == null) {
            stream = createStreamObject(buf, startMsgOffset, msg);
            // Any bytes beyond this message stay buffered for the next call.
            startMsgOffset += size;
        } else {
            // not using the buffer, point back to start
            stream = createStreamObject(betterBuf, 0, msg);
            // buf is emptied, since its unread bytes were all part of the message now held in
            // betterBuf.
            endDataOffset = startMsgOffset;
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:1611");
        }

        return stream;
    }

    public ServiceContext[] getConnectionServiceContexts() {
        return connectionContexts;
    }

    public ServiceContext[] getRequestServiceContexts() {
        return requestContexts;
    }

    public ServiceContext[] getReplyServiceContexts() {
        return replyContexts;
    }

    private IIOPInputStream createStreamObject(final byte[] b, final int startMessagePointer, final Message msg) throws Exception {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:1639");
        }

        // Request messages become ServerRequestImpl and replies ClientResponseImpl. Locate,
        // cancel, close, error and fragment messages become plain IIOPInputStreams; any other type
        // is INTERNAL.
        switch (msg.getType()) {
            case 0: // Request
            ((RequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);

            ServerRequestImpl sri = null;
            try {
                sri = (ServerRequestImpl) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
					public Object run() throws Exception {
                        return new ServerRequestImpl(Connection.this, b, (RequestMessage) msg, startMessagePointer);
                    }
                });
            } catch (final PrivilegedActionException pae) {
                // Unwraps the checked exception thrown by the constructor inside the privileged
                // block.
                throw pae.getException();
            }

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1663");
            }

            return sri;

            case 3: // LocateRequest
            ((LocateRequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);

            // fall thru to...
            case 2: // CancelRequest
            case 4: // LocateReply
            case 5: // CloseConnection
            case 6: // MessageError
            case 7: // Fragment

            // same version IIOPInputStream as for locateRequest, cancelRequest fragment...
            IIOPInputStream iis = null;
            try {
                iis = (IIOPInputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
					public Object run() throws IOException {
                        return new IIOPInputStream(Connection.this, b, msg, startMessagePointer);
                    }
                });
            } catch (final PrivilegedActionException pae) {
                // The privileged action can only throw IOException, so the cast holds.
                throw (java.io.IOException) pae.getException();
            }

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1710");
            }

            return iis;

            case 1: // Reply
            ClientResponseImpl cri = null;
            try {
                cri = (ClientResponseImpl) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
					public Object run() throws Exception {
                        return new ClientResponseImpl(Connection.this, b, (ReplyMessage) msg, startMessagePointer);
                    }
                });
            } catch (final PrivilegedActionException pae) {
                throw pae.getException();
            }

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1684");
            }

            return cri;

            default:
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1716");
            }
            throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(msg.getType()), 0x4942F588, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Loops until at least amountRequired bytes arrive, asking for up to amountRequested minus
     * what is already read. For example, needing 12 with 1024 requested: a first read of 1 byte,
     * then a request for 1023.
     */
    private void readMoreData(final byte[] buffer, final int startOffset, final int amountRequired, final int amountRequested, boolean firstRead) throws java.io.IOException {

        int requested;

        int lengthOfRead = 0;
        int totalLength = 0;

        int interuptionCount = 0;

        int socketErrorCount = 0;

        do {

            try {
                // Later reads ask for the whole remaining request; the first read of a message
                // asks for a single byte.
                if (firstRead == false) {
                    requested = amountRequested - totalLength;
                    lengthOfRead = inputStream.read(buffer, startOffset + totalLength, requested);

                } else {

                    // while blocked waiting for the first byte the connection
                    // is not reported as processing input
                    try {
                        // While blocked waiting for a new message the connection is marked idle,
                        // so isBusy and cleanUp can reclaim it.
                        setProcessingInput(false);
                        lengthOfRead = inputStream.read(buffer, startOffset + totalLength, 1);

                    } finally {
                        setProcessingInput(true);
                    }
                }

                // Retry counts reset after any read that did not throw, so only five consecutive
                // failures of one kind give up.
                interuptionCount = 0;
                socketErrorCount = 0;
            } catch (final SocketTimeoutException e) {
                // read timeout has occured, the exception is passed on
                throw e;
            } catch (final InterruptedIOException e) {
                // the read has been interrupted; retry up to 5 times
                lengthOfRead = e.bytesTransferred;

                // A read timeout was rethrown above. Other interrupted reads count the bytes they
                // did transfer and are retried.
                interuptionCount++;
                if (interuptionCount >= 5) {
                    throw e;
                }
            } catch (final SocketException e) {
                // retry up to 5 times
                lengthOfRead = 0;
                socketErrorCount++;
                if (socketErrorCount >= 5) {
                    throw e;
                }

            }

            // -1 from the stream means the partner closed it.
            if (lengthOfRead < 0) {
                Trc.info(CLASS, "readMoreData:1777", " Reached the end of the stream -- ConnId:" + hashCode());
                throw new EOFException("Reached the end of the stream");
            }

            totalLength = totalLength + lengthOfRead;
            // firstRead stays true until some byte has arrived. After an interrupted read with no
            // bytes, the next attempt is still a single-byte read.
            firstRead = firstRead && (0 == totalLength);
        } while (totalLength < amountRequired);

        // if this used the buffer inside the connection object update its state
        if (buffer == buf) {
            // Offsets are updated only for the connection buffer; reads into betterBuf leave them
            // alone.
            endDataOffset += totalLength;
            bytesAlreadyRead += totalLength;
        }
    }

    /**
     * Sends a MessageError message to the partner.
     */
    public void sendGIOPExceptionMessage(final GIOPVersionException gve) {
        final ORB localOrb = orb;
        final IIOPOutputStream m = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
			public Object run() {
                return new IIOPOutputStream(localOrb, Connection.this);
            }
        });

        // Advertises version 1 with this ORB's highest supported minor.
        final Message msg = new MessageErrorMessage((byte) 1, localOrb.getMaxGIOPMinor());
        m.setMessage(msg);
        if (useCFW == false) {
            msg.write(m);
        }
        // Sent one-way: send writes the message without waiting for a reply.
        send(m, NO_RESPONSE_EXPECTED);
    }

    /**
     * Propagate an error back to the waiting out_call
     */
    public void notifyErrorResponse(final int reqId, final Exception e) {

        final OutCallDesc out = (OutCallDesc) out_calls.get(reqId);

        // The outcome of the failed call is unknown, so COMPLETED_MAYBE is used.
        CompletionStatus completionStatus = CompletionStatus.COMPLETED_MAYBE;

        final COMM_FAILURE failure = new COMM_FAILURE("notifyErrorResponse:1835, reason=" + e.getMessage() + ", state=" + this.state, 0x4942F306, completionStatus);

        // Propagate up the failure
        out.setResponse(failure);
    }

    public void processInput(final IIOPInputStream in) {
        processInput((IIOPReader) in);
    }

    /**
     * Handles incoming messages. Either queues a server work unit if Request or
     * Locate request
     *
     * Notifies the fragments list for Fragments and Reply messages and does
     * clean up for CloseConnection
     *
     * Any other message type aborts the connection.
     *
     */
    public void processInput(final IIOPReader in) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "processInput:1901");
        }

        // Fragment lists must exist before this reader goes on to read the next message, because
        // the following Fragment messages look them up by request id.
        handleFirstFragment(in);

        final Message msg = in.getMessage();
        final int msgType = msg.getType();
        final Integer requestId = msg.getRequestId();

        boolean requestHandled = false;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "processInput:1912", "messageType=" + msg.getTypeName());
        }

        switch (msgType) {
            case 0: // Request
            case 3: // LocateRequest
            // Request or locate request: it runs on a worker thread or inline. Inline work is
            // bracketed by requestBegins and requestEnds, so isBusy sees it.
            requestHandled = true;
            // a fragmented request is read off the reader thread, which must go on to read its fragments
            if (orb.useWorkQueue() || msg.isFragmentToFollow()) {
                final WorkUnitImpl wu = new WorkUnitImpl(server.getRequestHandler(), this, in);
                orb.getThreadPool().startWorkerThread(wu);
            } else {
                requestBegins();
                try {
                    doWork(server.getRequestHandler(), in);
                }
                finally {
                    requestEnds();
                }

            }

            break;

            case 1: // Reply

            case 4: // LocateReply
            // A reply goes to its waiting call only if that call has no response yet.
            final OutCallDesc out = (OutCallDesc) out_calls.get(requestId);
            if (null != out && false == out.isResponseSet()) {
                // hand the stream to the waiting call
                out.setResponse(in);
            } else {
                // Otherwise a registered fragments list gets a user exception id or system
                // exception at its front. getNextFragment then throws UNKNOWN or that exception;
                // other statuses just wake the reader.
                final LinkedList fragmentsList = (LinkedList) fragments.get(requestId);
                if (fragmentsList != null) {
                    synchronized (fragmentsList) {
                        if (msgType == 1) {
                            final ReplyMessage replyMessage = (ReplyMessage) msg;
                            switch (replyMessage.getReplyStatus()) {
                                case ReplyMessage.USER_EXCEPTION:
                                fragmentsList.addFirst(replyMessage.getExceptionId());
                                break;

                                case ReplyMessage.SYSTEM_EXCEPTION:
                                fragmentsList.addFirst(replyMessage.getSystemException());
                                break;

                                default:
                                break;
                            }

                        } else {
                            // This will only happen with system exceptions
                            final LocateReplyMessage replyMessage = (LocateReplyMessage) msg;
                            if (replyMessage.getLocateReplyStatus() == 4) { // LOC_SYSTEM_EXCEPTION
                                fragmentsList.addFirst(replyMessage.getSystemException());
                            }
                        }
                        // Wakes one thread blocked in getNextFragment on this list.
                        fragmentsList.notify();
                    }
                }

            }

            break;

            case 2: // CancelRequest
            // Only sent by client. Server may ignore
            final LinkedList fragmentsList = (LinkedList) fragments.get(requestId);

            if (fragmentsList != null) {
                // add a special CANCEL_REQUEST object
                synchronized (fragmentsList) {
                    fragmentsList.addFirst(CANCEL_REQUEST);
                    fragmentsList.notify();
                }
            }
            break;

            case 5: { // CloseConnection
                // Close the connection and close off all method invocations. Both client
                // and server side connections can get this message.
                purge_calls(Reason.CONN_REBIND);
                break;
            }

            case 7: { // Fragment
                final LinkedList frags = (LinkedList) fragments.get(requestId);

                if (frags != null) {
                    synchronized (frags) {
                        // Fragments queue in arrival order. After the last one END_FRAG is
                        // appended and the list is dropped from the table, while the consumer
                        // keeps its own reference.
                        frags.add(in);
                        if (!msg.isFragmentToFollow()) {
                            frags.add(END_FRAG);
                            fragments.remove(requestId);
                        }
                        frags.notify();
                    }

                } else {

                    // No list exists for this id, for example after it completed, timed out or was
                    // cancelled.
                    Trc.info("Ignoring orphaned fragment (reqId=", Trc.str(requestId), ")", CLASS, "processInput:2025");
                }

                break;
            }

            default: {
                // any other message, such as MessageError, aborts the connection
                purge_calls(Reason.CONN_ABORT);
            }
        }

        // With the channel framework each non-request message's call link is released here;
        // request links are released in requestCleanUp.
        if (useCFW) {
            if (!requestHandled) {
                callLink.destroy(null);
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "processInput:2044");
        }
    }

    /**
     * This method detects when a new fragmented request or reply arrives and
     * creates its fragments list.
     *
     */
    public void handleFirstFragment(final IIOPReader in) {

        // check to see if we need fragments. If so create and set correctly.
        final Message msg = in.getMessage();
        final Integer requestId = msg.getRequestId();

        // Only messages flagged as having more fragments get a list, and Fragment messages never
        // create one.
        if (!msg.isFragmentToFollow()) {
            return; // means no fragmentation
        }
        switch (msg.getType()) {
            case 1: // Reply
            case 4: // LocateReply
            // A reply creates a list only for a call still waiting for its response.
            final OutCallDesc out = (OutCallDesc) out_calls.get(requestId);
            if (out == null || out.isResponseSet()) {
                return; // no call waiting for this reply
            }
            break;

            case 7: // Fragment
            return;
        }

        final LinkedList fragmentsList = new LinkedList();
        // Replaces any earlier list registered under the same request id.
        fragments.put(requestId, fragmentsList);

        // The first stream keeps the list so its reads can continue into later fragments.
        if (in instanceof IIOPInputStream) {
            ((IIOPInputStream) in).setFragmentsList(fragmentsList);
        }

        if (Trc.enabled()) {
            Trc.info("request Id =" + requestId.toString(), CLASS, "handleFirstFragment:1828");
        }
    }

    /**
     * On the client the failing method invocations will receive exceptions,
     * on the server the other end will receive CONNECTION_FAILURE.
     */
    public void purge_calls() {
        // Reason.FAILING takes the ABORT path with COMPLETED_MAYBE.
        purge_calls(Reason.FAILING);
    }

    /**
     * Passes a COMM_FAILURE back to all outstanding calls and fragment lists,
     * and closes the connection.
     */
    private synchronized void purge_calls(final Reason reason) {

        Trc.begin2(reason, state, CLASS, "purge_calls:2103");

        // A second purge only moves the state on to CLOSED and does not notify calls again.
        // abortConnection sets ABORT directly, which also leads here.
        if (state == State.ABORT || state == State.CLOSE_RECVD || state == State.CLOSED) {

            // Already notified, connection is shutting down or has been shut down.
            if (state != State.CLOSED) {
                setState(State.CLOSED);
            }

            Trc.complete(CLASS, "purge_calls:2119");
            return;
        }

        COMM_FAILURE failure;
        CompletionStatus completionStatus;
        if (reason == Reason.CONN_REBIND) {
            // CloseConnection from the partner, or cleanUp: calls fail with COMPLETED_NO.
            setState(State.CLOSE_RECVD);

            completionStatus = CompletionStatus.COMPLETED_NO;
            failure = new COMM_FAILURE("purge_calls:2144 " + reason + ", " + state, 0x4942F305, completionStatus);
        } else {
            // Any other reason counts as an abort, so the state of outstanding work is unknown.
            setState(State.ABORT);

            completionStatus = CompletionStatus.COMPLETED_MAYBE;
            if (writeTimeoutOccured) {
                failure = new COMM_FAILURE("purge_calls:2144 " + reason + ", " + state, 0x4942FB05, completionStatus);
            } else {
                failure = new COMM_FAILURE("purge_calls:2144 " + reason + ", " + state, 0x4942F306, completionStatus);
            }
        }

        // With the channel framework, outstanding calls are not failed here, and the out_calls and
        // fragments tables are left untouched.
        if (useCFW == false) {
            Enumeration elem;
            elem = out_calls.elements();
            while (elem.hasMoreElements()) {
                try {
                    final OutCallDesc out = (OutCallDesc) elem.nextElement();
                    if (out != null) {
                        // Each waiting call is woken with the failure, which getCallStream then
                        // throws.
                        out.setResponse(failure);
                    }
                } catch (final NoSuchElementException e) {
                    // ignore should only mean other threads have done the cleaning up.
                    Trc.info(e.getMessage(), CLASS, "purge_calls:2162");
                }
            }

            elem = fragments.elements();
            while (elem.hasMoreElements()) {
                final LinkedList frags = (LinkedList) elem.nextElement();
                synchronized (frags) {
                    Object last = null;
                    if (!frags.isEmpty()) {
                        last = frags.removeLast();
                    }

                    // if we have added an end fragment then do not add
                    // the failure as well.
                    if (last != END_FRAG) {
                        // The failure goes to the front, so the next getNextFragment throws it; a
                        // list that already ends with END_FRAG gets no failure.
                        frags.addFirst(failure);
                        frags.notify();
                    }
                }
            }

            // No reply arriving after this point can find a call.
            out_calls.clear();
        }

        // Cache port and host data so they remain available after closing.
        if (transportConnection != null) {
            // Cached before removeConnection so the host and port getters and error messages still
            // have values.
            localPort = transportConnection.getLocalPort();
            remotePort = transportConnection.getRemotePort();
            remoteHost = transportConnection.getRemoteHost();
            localHost = transportConnection.getLocalHost();

            transportConnection.removeConnection();
        }

        // Reached from OPENING, ESTABLISHED, CLOSE_SENT or FAILING after the ABORT or CLOSE_RECVD
        // step above; waiters are woken at each step.
        setState(State.CLOSED);

        Trc.complete(CLASS, "purge_calls:2210");
    }

    @Override
    public void setStreams(final InputStream inputStream, final OutputStream outputStream, final TransportConnection transportConnection) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "setStreams:2230",
                    "setting streams into " + this + ", transport conn params:" + transportConnection.getConnectionParameterString());
        }
        // The streams are installed before the state change, so writers woken by ESTABLISHED find
        // them set.
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.transportConnection = transportConnection;
        setState(State.ESTABLISHED);
    }

    /**
     * Switches the connection to use the channel framework contexts.
     */
    public void setContext(final TransportConnection transportConnection, final GIOPConnectionContext giopCtx) {
        // From now on writes go through the call link, and several methods skip their own
        // marshalling and cleanup.
        useCFW = true;
        this.giopConnCtx = giopCtx;

        inputContext = (MessageReader) giopCtx.getReadInterface();
        outputContext = (MessageWriter) giopCtx.getWriteInterface();
        // The framework's reader and writer are used as the connection's input and output streams.
        setStreams(inputContext, outputContext, transportConnection);

    }

    /**
     * Sets the partner version and code sets from the profile data before
     * switching to the channel framework contexts.
     */
    public void setContext(final TransportConnection transportConnection, final GIOPConnectionContext giopCtx, final GIOPConnectionProfile profileData) {

        // The profile packs major and minor into one value; the extended version comes separately.
        setPartnerVersion(PartnerVersionUtil.unpackMajor(profileData.getPartnerVersion()), PartnerVersionUtil.unpackMinor(profileData.getPartnerVersion()),
                profileData.getPartnerExtended());

        // fill in codeset information.
        final com.ibm.CORBA.iiop.CodeSetComponentInfo cdset = profileData.getCodeSetComponentInfo();
        if (cdset != null) {
            // Negotiates the profile's code sets against this ORB's, only when the profile has a
            // component.
            setCodeSets(cdset);
        }
        setContext(transportConnection, giopCtx);
    }

    /**
     * Sets the call link and copies the negotiated connection information.
     */
    public void setContext(final CallLink callLink, final TransportConnection transportConnection, final GIOPConnectionContext giopCtx) {
        // Stored for write and for destroy calls in processInput and requestCleanUp.
        this.callLink = callLink;

        // Copies code sets, partner version and stream format version from the context's info
        // before the streams are switched.
        this.setGIOPConnectionInfo(giopCtx.getGIOPConnectionInfo());

        setContext(transportConnection, giopCtx);
    }

    /**
     * Copies code sets, partner version and stream format version to the
     * connection state.
     */
    private void setGIOPConnectionInfo(final GIOPConnectionInfo giopInfo) {
        // Code Set.
        this.setCodeSets(giopInfo.getCharCodeSet(), giopInfo.getWCharCodeSet());

        // PartnerVersion
        this.setPartnerVersion(giopInfo.getPartnerMajor(), giopInfo.getPartnerMinor(), giopInfo.getPartnerExtended());

        // Custom Marshalling Stream Format
        this.setStreamFormatVersion(giopInfo.getStreamFormatVersion());

    }

    /**
     * Look up the codeset information from the orb.
     *
     * @return the codeset component info of the orb.
     */
    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return orb.getCodeSetComponentInfo();
    }

    @Override
    public void abortConnection() {
        // Only sets the state: outstanding calls are not failed. A later purge_calls sees ABORT
        // and just moves to CLOSED.
        setState(State.ABORT);
    }

    /**
     * Sends a request and waits for the reply.
     */
    public IIOPReader invoke(final IIOPOutputStream out) throws org.omg.CORBA.SystemException {
        // A reply is always expected, so the result is never null.
        return send(out, RESPONSE_EXPECTED);
    }

    private void write(final IIOPOutputStream out, final boolean responseExpected) throws java.io.IOException {

        if (transportConnection != null) {
            // Tells the transport whether a reply will follow this write.
            transportConnection.preWrite(responseExpected);
        }

        if (useCFW == false) {
            // The stream is flushed on every write, so each message leaves at once.
            out.writeTo(outputStream);
            outputStream.flush();
        } else {
            out.writeTo(callLink, giopConnCtx);
        }
    }

    /**
     * Sends the message and, unless it is one-way, waits for the reply.
     *
     * @return null if not expecting a reply!
     */
    public IIOPReader send(final IIOPOutputStream out, final boolean oneWay) {

        newConnection = false;
        // Marks this connection as the most recently used by its global stamp.
        timeStamp = nextGlobalTimeStamp();
        final UseMeter meter = (threadLocal.get() == null) ? new UseMeter() : (UseMeter) threadLocal.get();
        synchronized (countMutex) {
            // For example, if useCount was 4, this thread's meter records 5.
            meter.lastUse = ++useCount;
        }
        threadLocal.set(meter);

        final Message msg = out.getMessage();
        final int requestId = msg.getRequestId();
        final Integer reqId = requestId;

        final int msgType = msg.getType();

        IIOPReader inStream = null;
        OutCallDesc call = null;

        if (Trc.enabled()) {
            String extra;

            extra = "reqID=" + requestId + " type=" + msg.getTypeName();

            Trc.begin1(extra, CLASS, "send:2373");
        }

        // A continuation fragment reuses the OutCallDesc created for the first fragment.
        if (msgType == 7) { // Fragment
            // This is a second (or more) fragment.
            call = (OutCallDesc) out_calls.get(reqId);

        } else {
            call = new OutCallDesc();
            // The call is registered before writing, so a reply read on another thread right after
            // the write can find it.
            out_calls.put(reqId, call);
        }

        try {
            try {
                // Waits while OPENING, then throws TRANSIENT if the state is not ESTABLISHED.
                checkEstablished();

                write(out, !oneWay);

                out.lastFragSent();

            } catch (java.lang.Exception e) {
                // A socket write timeout becomes NO_RESPONSE with COMPLETED_NO and the connection
                // stays open.
                if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                    final NO_RESPONSE ne = new NO_RESPONSE(e.getMessage(), 0x4942FB05, CompletionStatus.COMPLETED_NO);
                    ne.initCause(e.getCause());
                    throw ne;
                } else if (((e instanceof SocketException) || (e instanceof org.omg.CORBA.TRANSIENT)) && (writeTimeoutOccured == true)) {
                    // Socket errors or TRANSIENT after a write timeout fail only this call,
                    // without purging the connection.
                    final SystemException nr = new COMM_FAILURE("Error sending to remote host = " + getRemoteHost() + " port = " + getRemotePort(), 0x4942FB05,
                            CompletionStatus.COMPLETED_NO);
                    nr.initCause(e);
                    throw nr;
                } else {
                    // FAILING is not one of purge_calls' early-return states, so the purge runs in
                    // full and fails every other outstanding call too.
                    setState(State.FAILING);
                    purge_calls(Reason.CONN_ABORT);

                    final SystemException systemException = new COMM_FAILURE(e.toString(), 0x4942F310, CompletionStatus.COMPLETED_NO);
                    // keep the original failure as the cause
                    systemException.initCause(e);
                    throw systemException;
                }
            }

            // So we don't run out of connection resources we need to put it back.
            if (connectionMultiplicity > 1) {
                if (usage.decrementAndGet() == 0) {
                    taken.set(false);
                    if (usage.get() == 0) {
                        freeList.add(this);
                        if (usage.get() != 0) {
                            freeList.remove(this);
                        }
                    }
                }
            }

            // don't wait for a response on one-way messages
            if (oneWay) {
                if (Trc.enabled()) {
                    Trc.complete("reqID=" + requestId + ":one-way", CLASS, "send:2433");
                }
                // The finally block still removes the call from out_calls.
                return null;
            }

            if (transportConnection != null) {
                // Tells the transport a reply is now awaited.
                transportConnection.preReply();
            }

            // Blocks until a reply, a failure or a timeout; failures are thrown as
            // SystemException.
            inStream = getCallStream(call, msg, requestId);

        } finally {
            // Runs on every path, so a request id never stays registered after send returns or
            // throws.
            out_calls.remove(reqId);
        }

        // A fragmented reply still needs its message header read.
        if (false == useCFW) {
            // For a fragmented reply the rest of the header is read here, which may pull in later
            // fragments through getNextFragment.
            Message msg2 = inStream.getMessage();
            if (msg2.isFragmentToFollow()) {
                msg2.read((CDRReader) inStream);
                if (inStream.isFirstFragment()) {
                    inStream.logCommTrace();
                }
            }
        }

        if (Trc.enabled()) {
            String extra;

            extra = "reqID=" + requestId + " type=" + msg.getTypeName();

            Trc.complete(extra, CLASS, "send:2464");
        }

        return inStream;
    }

    /**
     * Waits for the response to the given call, applying the request or
     * locate timeout.
     */
    private IIOPReader getCallStream(final OutCallDesc call, final Message msg, final int requestId) {

        // Locate requests use locateTimeout and everything else uses requestTimeout; zero means no
        // deadline.
        int timeout = requestTimeout;
        if (msg instanceof LocateRequestMessage) {
            timeout = locateTimeout;
        }
        final boolean timeoutSet = (0 != timeout);
        long endTime = 0;
        long lostTime = timeout;

        if (timeoutSet) {
            // For example, with timeout 30000 and a wake-up after 10000 ms without a response,
            // lostTime becomes 20000. When it reaches zero, NO_RESPONSE becomes the response.
            endTime = System.currentTimeMillis() + timeout;
        }
        Object obj;
        // The loop ends only when a response object is present. Timeouts and user interrupts end
        // it by storing a NO_RESPONSE as the response.
        while ((obj = call.getResponse()) == null) {
            try {
                call.waitForResponse(lostTime);
            } catch (final InterruptedException e) {
                if (allowUserInterrupt) {
                    call.setResponse(new NO_RESPONSE("Request " + requestId + " interrupted by user", 0x4942FB03,
                            CompletionStatus.COMPLETED_MAYBE));
                    // The stored NO_RESPONSE is picked up at the top of the loop and thrown below.
                    continue;
                } else if (Trc.enabled()) {
                    Trc.warn(e, CLASS, "getCallStream:2502");
                }
            }

            if (timeoutSet) {
                // The remaining wait is recomputed after every wake-up, so spurious or early
                // wake-ups do not extend the deadline.
                lostTime = endTime - System.currentTimeMillis();
                if (lostTime <= 0) {
                    // Set the timeout exception as the response.
                    call.setResponse(new NO_RESPONSE("Request " + requestId + " timed out", 0x4942FB01, CompletionStatus.COMPLETED_MAYBE));
                }
            }
        }
        if (obj instanceof SystemException) {
            if (useCFW) {
                // The channel framework is told the request is over before the failure is thrown.
                giopConnCtx.finishRequest(requestId);
            }
            Trc.ffdc((SystemException) obj, CLASS, "getCallStream:2526");
            throw (SystemException) obj;
        } else {
            // A non-exception response is the reply stream that processInput handed over.
            return (IIOPReader) obj;
        }
    }

    public void sendFragment(final IIOPOutputStream out, final int requestId, final int messageMode, final boolean reuse) throws Exception {

        final Integer reqId = requestId;
        newConnection = false;

        try {
            checkEstablished();

            OutCallDesc call = null;
            // Registration and lookup of the call happen under the monitor. In modes 0 and 3 a new
            // OutCallDesc is created, or the stream's existing one is reused, and any failure
            // already stored on it is thrown.
            synchronized (this)
            {
                switch (messageMode) {
                    case 0:
                    case 3: /* first fragment */{
                        if (reuse) {
                            call = out.getCall();
                        } else {
                            call = new OutCallDesc();
                            out_calls.put(reqId, call);
                            out.setCall(call);
                        }
                        // this will throw the exception back to the stubs.
                        final SystemException systemException = call.getResponseException();
                        if (systemException != null) {
                            Trc.ffdc(systemException, CLASS, "sendFragment:2254");
                            throw systemException;
                        }
                        break;
                    }

                    case 2: {
                        // Mode 2 drops the request from out_calls before writing.
                        out_calls.remove(reqId);
                        break;
                    }

                    default: {
                        // no action required
                        break;
                    }
                }
            }
            // Fragments are written without a reply hint; replies arrive through the call
            // registered for the first fragment.
            write(out, false);
            return;
        } catch (final Exception e) {
            Trc.warn(e, CLASS, "sendFragment:2585");
            // Any failure unregisters the request. Unlike send, the connection is not purged.
            out_calls.remove(reqId);
            if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                final NO_RESPONSE ne = new NO_RESPONSE(e.getMessage(), 0x4942FB05, CompletionStatus.COMPLETED_NO);
                ne.initCause(e.getCause());
                throw ne;
            } else if ((e instanceof SocketException) || (e instanceof org.omg.CORBA.TRANSIENT)) {
                if (writeTimeoutOccured) {
                    final Exception nr = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = " + getRemotePort(), 0x4942FB05,
                            CompletionStatus.COMPLETED_NO);
                    nr.initCause(e);
                    throw nr;
                } else {
                    final Exception nr = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = " + getRemotePort(), 0x4942F310,
                            CompletionStatus.COMPLETED_NO);
                    nr.initCause(e);
                    throw nr;
                }
            } else {
                throw e;
            }
        }
    }

    public void sendReply(final IIOPOutputStream out) {

        Trc.begin(CLASS, "sendReply:2632");

        try {
            // Every failure, including this TRANSIENT and the COMM_FAILURE built below, ends in
            // the outer catch and is only traced, so sendReply returns normally.
            checkEstablished();
            try {
                write(out, false);
            } catch (final Exception e) {

                ORBRas.orbTrcLogger.exception(4104L, this, "sendReply:2640", e);

                // Throw a comm failure exception to indicate that the server
                // may have received the request.
                if (e instanceof IIOPOutputStream.SocketWriteTimeOutException || writeTimeoutOccured == true) {
                    // COMPLETED_YES is used because the request was processed before the reply
                    // failed.
                    final Exception nr = new COMM_FAILURE("Error sending reply to remote host = " + getRemoteHost() + " port = " + getRemotePort(), 0x4942FB05,
                            CompletionStatus.COMPLETED_YES);
                    nr.initCause(e);
                    throw nr;
                } else {
                    throw e;
                }
            }

            if (out instanceof ServerResponseImpl) {
                // After a reply carrying the initial contexts reaches a caching partner, later
                // replies need not repeat them.
                if (PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {

                    if (((ServerResponseImpl) out).replyHasInitialContexts()) {
                        // note that we have seen initial reply contexts.
                        setPostInitialReplyContexts();
                    }
                }
            }
        } catch (final Exception e) {
            Trc.warn(e, CLASS, "sendReply:2666");
            return;
        }

        Trc.complete(CLASS, "sendReply:2669");
    }

    /**
     * Waits for the next fragment of a request and returns it as an
     * IIOPInputStream.
     *
     * @param requestId
     *            the request ID for whom to get the next fragment
     *
     * @param frags
     *            a list of the fragments received so far
     */
    public IIOPInputStream getNextFragment(final int requestId, final LinkedList frags) {

        // for timeout
        final long timeout = System.currentTimeMillis() + fragTimeout;

        final Integer reqId = requestId;

        // No list means there is no fragment data for this request.
        if (null == frags) {
            // no fragments list exists for this request
            throw new MARSHAL("Request " + requestId + ":read beyond end of data. No fragments available.", 0x4942F8C1, CompletionStatus.COMPLETED_MAYBE);
        }

        // Thread.interrupted clears the flag. Without allowUserInterrupt a pending interrupt is
        // consumed and ignored.
        if (Thread.interrupted()) {
            if (allowUserInterrupt) {
                fragments.remove(reqId);
                throw new NO_RESPONSE("Request " + requestId + " interrupted by user", 0x4942FB03, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        synchronized (frags) {
            // With fragTimeout 0 this waits until notified, as Object.wait(0) does. Otherwise, for
            // example with 5000, a wake-up after 2000 ms leaves 3000 ms.
            long lostTime = fragTimeout;
            while (frags.isEmpty()) {
                try {
                    frags.wait(lostTime);
                } catch (final InterruptedException e) {
                    if (allowUserInterrupt) {
                        fragments.remove(reqId);
                        throw new NO_RESPONSE("Request " + requestId + " interrupted by user", 0x4942FB03, CompletionStatus.COMPLETED_MAYBE);
                    } else if (Trc.enabled()) {
                        Trc.warn(e, CLASS, "getNextFragment:2341");
                    }
                }

                if (finiteFragTimeout) {
                    lostTime = (timeout - System.currentTimeMillis());
                    // On timeout the list is dropped, so later fragments for this request are
                    // ignored as orphans.
                    if (lostTime <= 0) {
                        fragments.remove(reqId);
                        throw new NO_RESPONSE("Request " + requestId + ":fragment timed out", 0x4942FB02, CompletionStatus.COMPLETED_MAYBE);
                    }
                }
            }
            // Check object type to be returned.
            final Object obj = frags.removeFirst();

            // created to provide a means to quickly kill the executing request.
            if (obj == CANCEL_REQUEST) {
                fragments.remove(reqId);
                // Every terminal case drops the list from the table first.
                throw new CancelRequestException();
            }

            if (obj instanceof SystemException) {
                fragments.remove(reqId);
                // Carried by purge_calls or by a reply with a system exception.
                throw (SystemException) obj;
            }

            else if (obj instanceof String) {
                // A user exception id queued by processInput, raised as UNKNOWN.
                fragments.remove(reqId);
                // an exception id queued for a reply that carried a user exception
                throw new org.omg.CORBA.UNKNOWN((String) obj, 0x4942FE9E, CompletionStatus.COMPLETED_MAYBE);
            }
            // Special object added to signify the last fragment has been consumed
            else if (obj == END_FRAG) {
                fragments.remove(reqId);
                // The reader asked for more data than the final fragment supplied.
                throw new MARSHAL("Request " + requestId + ":read beyond end of data. No fragments available.", 0x4942F8C1, CompletionStatus.COMPLETED_NO);
            }

            // Anything else is a fragment stream queued by processInput.
            return (IIOPInputStream) obj;
        }
    }

    /**
     * Should no longer be called.
     */
    @Override
    public String getImplementation(final String id) {
        // Always throws INTERNAL after logging; the same holds for getFVD and getBases below.
        final String msg = CLASS + "." + "getImplementation" + " no longer in use";
        final SystemException systemException = new INTERNAL(msg, 0x4942F5C0, CompletionStatus.COMPLETED_MAYBE);

        ORBRas.orbTrcLogger.exception(4104L, CLASS, "getImplementation:2776", systemException);

        throw systemException;
    }

    /**
     * Should no longer be called.
     */
    @Override
    public FullValueDescription getFVD(final String id) {
        final String msg = CLASS + "." + "getFVD" + " no longer in use";
        final SystemException systemException = new INTERNAL(msg, 0x4942F5C1, CompletionStatus.COMPLETED_MAYBE);

        ORBRas.orbTrcLogger.exception(4104L, CLASS, "getFVD:2789", systemException);

        throw systemException;
    }

    /**
     * Should no longer be called.
     */
    @Override
    public java.lang.String[] getBases(final java.lang.String id) {
        final String msg = CLASS + "." + "getBases" + " no longer in use";
        final SystemException systemException = new INTERNAL(msg, 0x4942F5C2, CompletionStatus.COMPLETED_MAYBE);

        ORBRas.orbTrcLogger.exception(4104L, CLASS, "getBases:2801", systemException);

        throw systemException;
    }

    private void sendCloseConnection() {

        // Uses the version of the first message received, or 1.0 when nothing has been read yet.
        Message message = new Message(GIOPMajor, GIOPMinor);
        message.setType(5); // CloseConnection
        final IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        if (useCFW == false) {
            message.write(os);
        }

        os.setMessage(message);

        try {
            // A failed CloseConnection is only traced; cleanUp purges the connection regardless.
            write(os, false);
        } catch (final java.io.IOException io) {

            ORBRas.orbTrcLogger.exception(4104L, this, "sendCloseConnection:2828", io);

        }
    }

    @Override
    public boolean isBusy() {

        if (useCFW == true) {
            // With the channel framework the busy state comes from the framework connection only.
            if (((GIOPConnection) giopConnCtx).isBusy()) {
                return true;
            } else {
                return false;
            }
        }

        // Idle means not reading, no inline requests, no calls awaiting replies, and at least one
        // use. A connection never used counts as busy.
        if (isProcessingInput() == false && requestCount <= 0 && out_calls.size() <= 0 && newConnection == false) {
            return false;
        }

        return true;
    }

    /**
     * Closes the connection if it is idle, sending CloseConnection first on
     * the server side, and drops the cached contexts and codebase IOR.
     *
     * @throws Exception
     *             if the connection is busy.
     */
    @Override
    public synchronized void cleanUp() throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "cleanUp:2875", "cleaning up " + this);
        }

        // Unlike isBusy, newConnection is not checked, so an unused connection can be cleaned up.
        if (isProcessingInput() == false && requestCount <= 0 && out_calls.size() <= 0) {
            try {
                if (isServer) {
                    sendCloseConnection();
                    // CLOSE_SENT is not one of purge_calls' early-return states, so the purge
                    // below still fails outstanding work and closes the transport.
                    setState(State.CLOSE_SENT);
                }
            } catch (final Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "cleanUp:2891", e);
            } finally {
                // Runs even if sending CloseConnection failed, so the connection always ends
                // CLOSED.
                purge_calls(Reason.CONN_REBIND);
            }

            // Undoes the binding getCodeBaseRef may have made between the codebase profile and
            // this connection.
            if ((codeBaseServerIOR != null) && (codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile)) {
                ((com.ibm.rmi.Profile) (codeBaseServerIOR.getProfile())).setConnection(null);
            }

            // The cached contexts and codebase IOR are dropped, so nothing negotiated survives
            // cleanup.
            codeBaseServerIOR = null;
            requestContexts = null;
            replyContexts = null;
            connectionContexts = null;
        } else {

            // Cannot remove Connection, as subsequent messages could cause trouble

            throw new Exception("Connection is busy");
        }
    }

    public synchronized void requestBegins() {
        Trc.info(CLASS, "requestBegins:2921");

        if (pmiServer != null) {
            pmiServer.newRequest();
        }
        // Runs under the monitor, like requestEnds, so isBusy and cleanUp see a consistent count.
        requestCount++;
    }

    public synchronized void requestEnds() {
        Trc.info(CLASS, "requestEnds:2937");

        if (pmiServer != null) {
            pmiServer.requestCompleted();
        }
        requestCount--;
    }

    /**
     * Performs the work of a delayed request and cleans up afterwards.
     */
    public void doDelayedRequestWork(final RequestHandler requestHandler, final IIOPReader in) {

        Trc.begin1(this, CLASS, "doDelayedWork:2951");

        final Message msg = in.getMessage();

        ServerRequestReader sri = (ServerRequestReader) in;

        // Runs the request dispatch for a reader that doWork left delayed, then performs the
        // cleanup doWork skipped.
        final IIOPOutputStream outs = doRequestWork(requestHandler, sri, (RequestMessage) msg);

        requestCleanUp(in, outs);

        Trc.complete(CLASS, "doDelayedWork:2957");
    }

    public boolean isClosed() {
        // Waits out OPENING; any other state but ESTABLISHED, such as CLOSE_SENT or FAILING,
        // counts as closed.
        waitForStateChange(State.OPENING);
        return (state != State.ESTABLISHED);
    }

    /**
     * This method will handle requests including locateRequests, reading the
     * remaining fragments first if needed. This method switches to start work
     * on the correct request receiver (doRequestWork or doLocateRequestWork)
     *
     */
    public void doWork(final RequestHandler requestHandler, final IIOPReader in) {

        Trc.begin1(this, CLASS, "doWork:2976");

        final Integer requestId = in.getMessage().getRequestId();

        IIOPOutputStream outs = null; // return reference

        final Message msg = in.getMessage();

        try {

            // With fragments to follow, the rest of the header is read now, which may block in
            // getNextFragment. A CancelRequest arriving meanwhile surfaces as
            // CancelRequestException.
            if ((false == useCFW) && ((msg.getType() == 7) || (msg.isFragmentToFollow()))) {
                try {
                    msg.read((CDRReader) in);
                    if (in.isFirstFragment()) {
                        in.logCommTrace();
                    }
                }
                // This will be thrown if a CANCEL request has been received whilst reading the fragments
                catch (final CancelRequestException c) {
                    Trc.complete("REQUEST CANCELLED for Request Id : " + requestId, CLASS, "doWork:2991");
                    // The finally block below still cleans up the fragments and streams.
                    return;
                }
            }

            newConnection = false;

            Trc.info("msgType=", Trc.str(msg.getType()), CLASS, "doWork:3007");

            switch (msg.getType()) {
                case 3: // LocateRequest
                // Ensure we are still open here as we will be writing to the stream.
                if (isClosed()) {
                    Trc.complete("Abandon respondTo for Request Id : " + requestId + " - connection is closed", CLASS, "doWork:3045");
                    return;
                }

                outs = doLocateRequestWork(requestHandler, in, (LocateRequestMessage) msg);
                // Returning inside try still runs the finally cleanup with the locate reply
                // stream.
                return;

                case 0: // Request

                ServerRequestReader sri = (ServerRequestReader) in;

                // Ensure we are still open here as we will be writing to the stream.
                if (isClosed() && !sri.isOneWay()) {
                    Trc.complete("Abandon respondTo for Request Id : " + requestId + " - connection is closed", CLASS, "doWork:3016");
                    return;
                }

                // Interceptors run before the addressing check and dispatch.
                sri.runInterceptors();

                if (((RequestMessage) msg).needsReAddressing()) {
                    // Restart the client with new addressing disposition
                    outs = (IIOPOutputStream) sri.createNeedsAddressingMode(addressingDisposition);
                    // Instead of dispatching, the client is told to resend with this connection's
                    // addressing disposition.
                    sendReply(outs);
                } else {
                outs = doRequestWork(requestHandler, sri, (RequestMessage) msg);
                }
                // Delayed requests keep their streams and fragments until doDelayedRequestWork
                // completes them.
                if (sri.needsDelayedProcessing()) {
                    return;
                }
                break;

                case 2: // CancelRequest
                // A CancelRequest reaching this path is only traced.
                Trc.complete("Received GIOPCancelRequest", CLASS, "doWork:3056");
                break;

                default:
                Trc.complete("Unexpected Message type: ", Trc.str(msg.getType()), CLASS, "doWork:3064");
                break;

            }

        } finally {
            // delayed requests are cleaned up when their work completes
            if ((in instanceof ServerRequestReader) && ((ServerRequestReader) in).needsDelayedProcessing()) {
                // exiting early
                return;
            }

            // Releases the fragments list, reply buffer, call link and input stream for this
            // request.
            requestCleanUp(in, outs);
        }
    }

    private void requestCleanUp(final IIOPReader in, final IIOPOutputStream outs) {
        final Integer requestId = in.getMessage().getRequestId();

        // Removes any list left by a request that ended before consuming all its fragments.
        if (fragments.containsKey(requestId)) {
            Trc.info("Cleaning up fragments for request ID: ", Trc.str(requestId), CLASS, "requestCleanUp:3084");
            fragments.remove(requestId);
        }

        if (outs != null) {
            // The reply buffer is released before the stream is closed.
            outs.releaseBuffer();
            outs.close();
        }

        if (useCFW) {
            callLink.destroy(null);
        }

        // Input is closed only in work queue mode.
        if (orb.useWorkQueue()) {
            try {
                in.close(); // release CORBA Stream resources.
            } catch (final IOException e) {
                Trc.info(e, CLASS, "requestCleanUp:3103");
            }
        }
    }

    /**
     * Dispatches a request to the request handler and sends the reply.
     * A direct IOR from the LSD plugin results in a LOCATION_FORWARD reply.
     * Failures are turned into system exception replies.
     */
    private IIOPOutputStream doRequestWork(final RequestHandler requestHandler, final ServerRequestReader sri, final RequestMessage requestMsg) {

        IIOPOutputStream outs = null;

        try {
            // LSD forwarding is skipped when the request already carries an exception from
            // interceptors or parsing.
            if ((!sri.hasException()) && (lsdPlugin != null)) {
                IOR ior = null;
                if (lsdPlugin instanceof LSDPlugin_02) {
                    ior = ((LSDPlugin_02) lsdPlugin).getDirectIOR(requestMsg.getObjectKeyObject(), transportConnection.getRemoteHost(),
                            transportConnection.getRemotePort());
                } else {
                    // The older plugin interface takes the object key as raw bytes.
                    ior = lsdPlugin.getDirectIOR(requestMsg.getObjectKeyObject().getBytes(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                }
                if (ior != null) {
                    // then send back a LOCATION_FORWARD reply
                    final ReplyMessage r = new ReplyMessage(null, requestMsg.getRequestId(), ReplyMessage.LOCATION_FORWARD, requestMsg.getGIOPMajor(),
                            requestMsg.getGIOPMinor());
                    final IOR forwardIor = ior;
                    outs = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
                        @Override
						public Object run() {
                            // A LOCATION_FORWARD reply with the direct IOR is sent instead of
                            // dispatching the request.
                            return new ServerResponseImpl(sri, r, forwardIor, true);
                        }
                    });
                    sendReply(outs);
                    return outs;
                }
            }
            Trc.info("Dispatching request to request handler", " - i.e. the ORB", CLASS, "doRequestWork:3158");

            try {
                outs = (IIOPOutputStream) requestHandler.process(sri);
                Trc.info("Request handler returned ", outs, CLASS, "doRequestWork:3162");
            } catch (final Throwable e) {
                Trc.warn("Request handler threw ", e, CLASS, "doRequestWork:3165");
                // The handler's failure is traced here and classified by the outer catch blocks.
                throw e;
            }

            if (sri.isOneWay()) {
                Trc.complete("Request is one-way", CLASS, "doRequestWork:3171");
                // One-way requests get no reply.
                return outs;
            }

            if (sri.needsDelayedProcessing()) {
                Trc.complete("This request has been delayed until task completion", CLASS, "doRequestWork:3175");
                return outs;
            }

        } catch (final CancelRequestException c) {
            // Send a TRANSIENT exception back to the client in reply to the CANCEL request.
            sri.createDummyExceptionResponse(new org.omg.CORBA.TRANSIENT(
                    "Request Cancelled",
                    0x4F4D0003,
                    org.omg.CORBA.CompletionStatus.COMPLETED_NO
            ));
            Trc.complete("REQUEST CANCELLED", CLASS, "doRequestWork:3186");
            return outs;
        } catch (final SystemException e) {
            Trc.warn(e, CLASS, "doRequestWork:3191");
            try {
                // If even the exception reply cannot be built, the method returns without sending
                // anything.
                outs = (IIOPOutputStream) sri.createSystemExceptionResponse(e);
            } catch (final Exception f) {
                Trc.warn(e, CLASS, "doRequestWork:3196");
                return outs;
            }
        } catch (final ThreadDeath d) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4104L, this, "doRequestWork:3208", d.toString(), d);
            }

            try {
                // The connection is purged before the ThreadDeath is rethrown, and any purge
                // failure is ignored.
                purge_calls(Reason.CONN_ABORT);
            } catch (final Throwable z) {
            }

            throw d;
        } catch (final Throwable e) {
            Trc.ffdc(e, CLASS, "doRequestWork:3220");

            // Any other throwable becomes UNKNOWN with the original as cause.
            final SystemException f = new UNKNOWN(e.toString(), 0x4942FE83, CompletionStatus.COMPLETED_NO);
            f.initCause(e);
            try {
                outs = (IIOPOutputStream) sri.createSystemExceptionResponse(f);
            } catch (final Exception g) {
                Trc.warn(e, CLASS, "doRequestWork:3235");
                return outs;
            }
        }

        // Reached after normal processing or after building a system exception reply.
        sendReply(outs);
        return outs;
    }

    /**
     * Work to be done for locate request a send a locate reply.
     */
    private IIOPOutputStream doLocateRequestWork(final RequestHandler requestHandler, final IIOPReader request, final LocateRequestMessage lmsg) {

        // prepare for result...
        final int requestId = lmsg.getRequestId();
        // Reply status 5 asks for readdressing, 1 means the object is here, 2 forwards to an IOR,
        // 4 carries a system exception, and 0 reports an unknown object.
        IOR ior = null;
        LocateReplyMessage lreply = null;
        SystemException se = null;

        if (lmsg.needsReAddressing()) {
            // Restart client with LOC_NEEDS_ADDRESSING_MODE.
            lreply = new LocateReplyMessage(requestId, 5, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
        } else {
            try {
                if (lsdPlugin != null) {
                    if (lsdPlugin instanceof LSDPlugin_02) {
                        ior = ((LSDPlugin_02) lsdPlugin).getDirectIOR(lmsg.getObjectKeyObject(), transportConnection.getRemoteHost(),
                                transportConnection.getRemotePort());
                    } else {
                        ior = lsdPlugin.getDirectIOR(lmsg.getObjectKeyObject().getBytes(), transportConnection.getRemoteHost(), transportConnection
                                .getRemotePort());
                    }
                }

                if (ior == null) {
                    // The request handler is asked only when the LSD plugin gives no direct IOR.
                    ior = requestHandler.locate(lmsg.getObjectKeyObject());
                }

                if (ior == null) {
                    // OBJECT_HERE
                    lreply = new LocateReplyMessage(requestId, 1, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
                } else {
                    // OBJECT_FORWARD
                    lreply = new LocateReplyMessage(requestId, 2, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
                }
            } catch (final Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doLocateRequestWork:3308", e);
                // Pre-GIOP 1.2 replies cannot carry a system exception, and non-system failures
                // are reported the same way, as status 0.
                if ((e instanceof SystemException) && (lmsg.preGIOP12() == false)) {
                    se = (SystemException) e;
                    // LOC_SYSTEM_EXCEPTION
                    lreply = new LocateReplyMessage(requestId, 4, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
                } else {
                    // pre GIOP 1.2 can't support a system exception: UNKNOWN_OBJECT
                    lreply = new LocateReplyMessage(requestId, 0, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
                }
            }
        }

        final IIOPOutputStream reply = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
			public Object run() {
                // The reply stream uses the request's GIOP version, so the reply matches what the
                // client sent.
                return new IIOPOutputStream(request.getConnection().getORB(), request.getConnection(), lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
            }
        });

        if (useCFW == false) {
            // Without the channel framework the LocateReply header is written here, before the
            // body.
            lreply.write(reply);
        }

        reply.setMessage(lreply);

        // fill in the reply as required.
        if (se != null) // system exception
        {
            // The body follows the status: the exception, the addressing disposition, or the
            // forwarded IOR. Status 1 and 0 replies have no body.
            Utility.writeSystemException(se, reply);
        } else if (lmsg.needsReAddressing()) {
            reply.write_short(this.addressingDisposition);
        } else if (ior != null) // forwarded IOR
        {
            ior.write(reply);
        }

        // send the reply to the client over the same connection
        sendReply(reply);
        // Returned so requestCleanUp can release its buffer.
        return reply;
    }

    /**
     * Reads one message from the connection and processes it. Read failures
     * and errors abort the connection.
     */
    @Override
    public void doReaderWorkOnce() throws Exception {
        // Handles one message per call. A read failure purges the connection and returns normally,
        // while any later exception or error purges it and is rethrown.
        try {
            IIOPInputStream inStream = null;
            try {
                inStream = createInputStream();
            } catch (final IOException e) {
                // EOFException is a regular end of the connection and is not logged
                if (!(e instanceof EOFException) && ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exception(8208L, this, "doReaderWorkOnce:3390 -- ConnId: " + this.hashCode(), e);
                }
                // inStream stays null, so nothing is processed after the purge.
                purge_calls(Reason.CONN_ABORT);
            }

            if (inStream != null) {
                processInput(inStream);
            }

        }
        catch (final java.lang.ThreadDeath d) {
            // ThreadDeath is rethrown without purging the connection.
            throw d;

        } catch (final java.lang.Error e) {

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4104L, this, "doReaderWorkOnce:3404", e.toString(), e);
            }

            try {
                // Purge failures are swallowed so the original error is the one that propagates.
                purge_calls(Reason.CONN_ABORT);
            } catch (final java.lang.Throwable z) {
            }

            throw e;

        } catch (final Exception e) {

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doReaderWorkOnce:3419", e);
            }

            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (final Throwable z) {
            }

            throw e;
        }
    }

    /**
     * Returns a string representation of this connection. Currently this string
     * is not guaranteed to contain a unique value.
     */
    @Override
    public String toString() {
        // The hash code, state and transport are included, so the text is not guaranteed to be
        // unique.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append('@');
        buffer.append(Integer.toHexString(hashCode()));
        buffer.append(": timeStamp=").append(timeStamp);
        buffer.append(", isServer=").append(isServer);
        buffer.append(", ").append(state);
        buffer.append(", transportConnection: ").append(transportConnection);
        return buffer.toString();
    }

    /**
     * Throw an exception if the connection is not ESTABLISHED.
     */
    public void checkEstablished() {
        // Blocks while OPENING, then rejects every state other than ESTABLISHED with TRANSIENT and
        // COMPLETED_NO.
        waitForStateChange(State.OPENING);
        if (state != State.ESTABLISHED) {
            if (writeTimeoutOccured == true) {
                throw new org.omg.CORBA.TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() + " port = " + getRemotePort(), 0x4942FB05,
                        CompletionStatus.COMPLETED_NO);
            } else {
                throw new org.omg.CORBA.TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() + " port = " + getRemotePort(), 0x4942F307,
                        CompletionStatus.COMPLETED_NO);
            }
        }

    }

    /**
     * Returns the underlying transport connection once established.
     */
    public TransportConnection getTransportConnection() {
        // Blocks until the connection leaves OPENING and throws TRANSIENT if it is not
        // established.
        checkEstablished();
        return transportConnection;
    }

    /**
     * Returns a string identifing the transport connection. This should be
     * unique for each connection.
     */
    @Override
    public String getConnectionParameterString() {
        // Returns an empty string when established without a transport.
        checkEstablished();
        if (transportConnection != null) {
            return transportConnection.getConnectionParameterString();
        } else {
            return "";
        }
    }

    /**
     * Return the transport connection data of the underlying transport
     * connection.
     */
    public Object getConnectionData() {
        // Returns null when established without a transport.
        checkEstablished();
        if (transportConnection != null) {
            return transportConnection.getConnectionData();
        } else {
            return null;
        }
    }

    @Override
    public Object getRemoveToken() {
        // Only the first caller receives the token; every later call gets null.
        if (tokenAddedInRemovelList.compareAndSet(false, true)) {
            return removeToken;
        } else {
            return null;
        }
    }

    @Override
    public void setRemoveToken(final Object token) {
        this.removeToken = token;
    }

    /**
     * Single point to calculate the connection string.
     */
    private String getConnectionString() {

        if (connectionString == null) {
            // Builds "P=" with the ORB load time, ":O=" with the instance number, then ":" and the
            // transport parameters. It may block or throw like getConnectionParameterString.
            connectionString = new StringBuilder().append("P=").append(ORB.orbLoadTime).append(':').append("O=").append(orb.thisInstanceNumber)
                    .append(':').append(this.getConnectionParameterString()).toString();
        }
        return connectionString;
    }

    private static class UseMeter {
        /**
         * Overwritten by send before the meter is stored in the thread local.
         */
        long lastUse = -1L;
    }

    /**
     * Return true while the connection is processing input. This data field
     * has to be read/written atomically.
     */
    private synchronized boolean isProcessingInput() {
        // Uses the same monitor as setState and purge_calls.
        return processingInput;
    }

    private synchronized void setProcessingInput(final boolean processingInput) {
        this.processingInput = processingInput;
    }

    // Channel Framework Methods
    public GIOPClientLink getGiopClientLink() {
        return giopClientLink;
    }

    public GIOPConnectionContext getGiopConnCtx() {
        return giopConnCtx;
    }

    /**
     * Returns the socket of the transport connection, if the transport uses
     * sockets.
     */
    @Override
    public Socket getSocket() {
        try {
            // A transport that is not a SocketConnection fails the cast and is reported as
            // UnsupportedOperationException.
            return ((SocketConnection) transportConnection).getSocket();
        } catch (final ClassCastException e) {
            Trc.ffdc("Cannot get socket from transportConnection = " + transportConnection, CLASS, "getSocket:3553");
            throw new UnsupportedOperationException("transport does not use sockets");
        }
    }

    // Package private accessor
    Hashtable getFragmentsTable() {
        // Exposes the live table rather than a snapshot.
        return fragments;
    }

    // Package private accessor
    ConcurrentHashMap getOutCallsTable() {
        // Exposes the live map of calls awaiting replies.
        return out_calls;
    }

    /**
     * Returns the port number of the remote host
     */
    public int getRemotePort() {
        // The live transport value is preferred; otherwise the value cached by purge_calls, or -1
        // if none was cached.
        if (transportConnection != null) {
            return transportConnection.getRemotePort();
        } else {
            return remotePort;
        }
    }

    /**
     * Returns a string representation of the fully qualified name of the remote
     * host.
     */
    public String getRemoteHost() {
        // Falls back to the host cached by purge_calls, which is null if none was cached.
        if (transportConnection != null) {
            return transportConnection.getRemoteHost();
        } else {
            return remoteHost;
        }
    }

}

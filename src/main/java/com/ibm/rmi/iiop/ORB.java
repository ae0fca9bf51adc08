/*
 * Configures an IIOP ORB from com.ibm.CORBA.* properties and acts as its own request handler.
 * set_parameters must run first: it reads every setting into a field, loads the optional plug-ins
 * by class name, builds the partner-version and stream-format service contexts, and creates the
 * client GIOP, thread pool and interceptor manager. connect gives each servant a generated object
 * key and an IOR on the lazily started listener. process later looks the key up in the shared
 * servant map, answers _is_a, _non_existent and _interface itself, and hands every other operation
 * to the servant's _invoke.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.GenericStub;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The IIOP ORB: its properties, plug-ins, client and server GIOP, and the
 * request handler that dispatches to connected servants.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements RequestHandler {
    private static final String CLASS = ORB.class.getName();
    private static final String P = "com.ibm.CORBA.";
    /**
     * Counts ORBs set up in this JVM; each set_parameters call takes the next value for
     * thisInstanceNumber.
     */
    private static final AtomicInteger INSTANCES = new AtomicInteger();
    /**
     * Shared by every ORB in the JVM, so generated object keys (OBJ1, OBJ2, ...) never repeat
     * within one process, even across ORB instances.
     */
    private static final AtomicInteger KEYS = new AtomicInteger();

    /**
     * Set once when the class loads and shared by all ORBs.
     */
    public static long orbLoadTime = System.currentTimeMillis();
    public int thisInstanceNumber;

    private Properties props;
    private int requestRetriesCount;
    private int requestRetriesDelay;
    private boolean locateRequest;
    private int requestTimeout;
    private int locateRequestTimeout;
    private int fragmentTimeout;
    private int fragmentSize;
    private int bufferSize;
    private boolean allowUserInterrupt;
    private short addressingDisposition;
    private int connectionMultiplicity;
    private byte maxGIOPMinor;
    private boolean useWorkQueue;
    private boolean useChannelFramework;
    private boolean alwaysSendConnectionContexts;
    private boolean cbSupported;

    protected WLMPlugin wlmPlugin;
    private PMIPlugin pmiPlugin;
    private LSDPlugin lsdPlugin;
    private InterceptorManager interceptorManager;
    private ClientGIOP clientGIOP;
    /**
     * Volatile because shutdown reads it without the lock that getServerGIOP holds while creating
     * it.
     */
    private volatile ServerGIOP serverGIOP;
    private ThreadPool threadPool;
    private CodeSetComponentInfo codeSets;
    private ServiceContext partnerCtx;
    private ServiceContext streamFormatCtx;
    private org.omg.CORBA.Object codeBase;
    /**
     * Maps each generated key to its servant. It is concurrent because process runs on request
     * threads while connect and disconnect change it.
     */
    private final Map<ObjectKey, ObjectImpl> servants = new ConcurrentHashMap<>();
    private final Map<String, org.omg.CORBA.Object> initialReferences = new ConcurrentHashMap<>();

    // properties
    public boolean alwaysSendConnectionContexts() {
        return alwaysSendConnectionContexts;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public boolean getAllowUserInterrupt() {
        return allowUserInterrupt;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public boolean getCbSupported() {
        return cbSupported;
    }

    public int getConnectionMultiplicity() {
        return connectionMultiplicity;
    }

    public int getFragmentTimeout() {
        return fragmentTimeout;
    }

    /** FragmentSize in bytes; 0 means never fragment. */
    public int getFragmentSize() {
        return fragmentSize;
    }

    public int getLocateRequestTimeout() {
        return locateRequestTimeout;
    }

    public byte getMaxGIOPMinor() {
        return maxGIOPMinor;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public boolean useWorkQueue() {
        return useWorkQueue;
    }

    /** The properties the ORB was initialized with. */
    public Properties getProperties() {
        return props;
    }

    // plug-ins and parts
    public LSDPlugin getLSDPlugin() {
        return lsdPlugin;
    }

    public PMIPlugin getPMIServer() {
        return pmiPlugin;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    /** The listener, started on first use. */
    public synchronized ServerGIOP getServerGIOP() {
        // The listener is created once, but start() runs on every call, not only the first.
        if (serverGIOP == null) {
            serverGIOP = new ServerGIOP(this);
        }
        serverGIOP.start();
        return serverGIOP;
    }

    /** This ORB's own code sets. */
    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return codeSets;
    }

    /** This ORB's CodeBase reference (an IOR that points at its listener). */
    public synchronized org.omg.CORBA.Object getCodeBaseServant(final Connection connection) {
        // Built and connected once per ORB, so every caller gets the same CodeBase reference.
        if (codeBase == null) {
            codeBase = new CodeBaseServant();
            connect(codeBase);
        }
        return codeBase;
    }

    /** Context 1229081874 with this ORB's version. */
    public ServiceContext getPartnerServiceCtx() {
        return partnerCtx;
    }

    /** Context 17 (RMICustomMaxStreamFormat). */
    public ServiceContext getStreamFormatVersionCtx() {
        return streamFormatCtx;
    }

    /** A service context whose data is an encapsulation written by body. */
    private ServiceContext encapsulation(final int id, final Consumer<CDROutputStream> body) {
        final CDROutputStream s = newOutputStream();
        // putEndian writes the byte-order octet that opens every CDR encapsulation, before body
        // adds its fields. The buffer is released once toByteArray has taken its bytes.
        s.putEndian();
        body.accept(s);
        final byte[] data = s.toByteArray();
        s.releaseBuffer();
        return com.ibm.CORBA.iiop.ORB.createServiceContext(id, data);
    }

    // streams
    public CDROutputStream newOutputStream() {
        return new IIOPOutputStream(this, null);
    }

    public CDROutputStream newOutputStream(final Connection connection) {
        return new IIOPOutputStream(this, connection);
    }

    public CDROutputStream newOutputStream(final Connection connection, final byte major, final byte minor) {
        return new IIOPOutputStream(this, connection, major, minor);
    }

    /** A stub whose delegate is a ClientDelegate on the IOR; null for a nil IOR. */
    public org.omg.CORBA.Object iorToObject(final IOR ior) {
        return ior == null || ((com.ibm.rmi.IOR) ior).isNil() ? null : new GenericStub(delegate(ior));
    }

    private ClientDelegate delegate(final IOR ior) {
        final ClientDelegate d = new ClientDelegate();
        d.unmarshal(ior);
        d.setOrb((com.ibm.CORBA.iiop.ORB) this);
        return d;
    }

    /** Registers a reference that resolve_initial_references answers (ORBInitInfo.register_initial_reference). */
    public void register_initial_reference(final String name, final org.omg.CORBA.Object obj) {
        // A second registration under the same name replaces the first.
        initialReferences.put(name, obj);
    }

    // RequestHandler
    @Override
    public IOR locate(final ObjectKey key) {
        // Only existence is checked: a known key returns null rather than a forwarding IOR, and an
        // unknown one raises OBJECT_NOT_EXIST.
        if (!servants.containsKey(key)) {
            throw new OBJECT_NOT_EXIST("No object for the key", 0, CompletionStatus.COMPLETED_NO);
        }
        return null;
    }

    @Override
    public Object process(final ServerRequestReader request) {
        final ServerRequestImpl r = (ServerRequestImpl) request;
        // A request that already failed while being read is answered with its exception, and one
        // marked for forwarding gets a LocationForward, before any servant is looked up.
        if (r.hasException()) {
            return r.createSystemExceptionResponse(r.getException());
        }
        if (r.getForward() != null) {
            return r.createLocationForward();
        }
        final ObjectImpl servant = servants.get(r.getObjectKey());
        if (servant == null) {
            throw new OBJECT_NOT_EXIST("No object for the key", 0, CompletionStatus.COMPLETED_NO);
        }
        final String op = r.getOperation();
        Trc.info("dispatching ", op, CLASS, "process");
        switch (op) {
            case "_is_a": {
                // Reads the repository id argument and answers true only if it matches one of the
                // servant's _ids() exactly.
                final boolean isA = Arrays.asList(servant._ids()).contains(r.read_string());
                final OutputStream out = r.createReply();
                out.write_boolean(isA);
                return out;
            }
            case "_non_existent": {
                final OutputStream out = r.createReply();
                // Any servant found in the map exists, so _non_existent always answers false here.
                out.write_boolean(false);
                return out;
            }
            case "_interface": {
                final OutputStream out = r.createReply();
                // _interface answers with a nil object reference.
                out.write_Object(null);
                return out;
            }
            default:
                // connect admits only InvokeHandlers, so the cast holds. The request serves as
                // both the input stream and the response handler.
                return ((InvokeHandler) servant)._invoke(op, r, r);
        }
    }

    // com.ibm.rmi.corba.ORB
    @Override
    public ClientGIOP getClientGIOP() {
        return clientGIOP;
    }

    @Override
    public Object getInterceptorManager() {
        return interceptorManager;
    }

    @Override
    public boolean getLocateRequest() {
        return locateRequest;
    }

    @Override
    public int getRequestRetriesCount() {
        return requestRetriesCount;
    }

    @Override
    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    }

    @Override
    public Object newInputStream(final byte[] data, final int length) {
        return new CDRInputStream(this, data, length);
    }

    /** The IOR of a stub (its delegate's), or of a servant, which is connected first. */
    @Override
    public IOR objectToIOR(final org.omg.CORBA.Object obj) {
        // A null object yields an IOR built from the ORB alone.
        if (obj == null) {
            return new com.ibm.rmi.IOR(this);
        }
        // A DynamicStub is unwrapped to its underlying stub; anything else must be an ObjectImpl,
        // or a ClassCastException follows.
        final ObjectImpl o = obj instanceof com.ibm.CORBA.iiop.DynamicStub ? ((com.ibm.CORBA.iiop.DynamicStub) obj).getStub() : (ObjectImpl) obj;
        try {
            // An ObjectImpl with no delegate throws BAD_OPERATION from _get_delegate. Connecting
            // it installs a ClientDelegate, and the retry then marshals its IOR. A BAD_PARAM from
            // connect propagates.
            return ((ClientSubcontract) o._get_delegate()).marshal();
        } catch (final BAD_OPERATION e) {
            connect(o);
            return objectToIOR(o);
        }
    }

    @Override
    public boolean useChannelFramework() {
        return useChannelFramework;
    }

    // org.omg.CORBA.ORB
    @Override
    protected void set_parameters(final String[] args, final Properties props) {
        // A null Properties is replaced so the lookups below never see null; args are passed on
        // only to the ORB initializers.
        this.props = props == null ? new Properties() : props;
        // Each setting is read as com.ibm.CORBA.<name>, for example
        // com.ibm.CORBA.FragmentSize=4096; an absent setting takes the default shown.
        requestRetriesCount = intProp("RequestRetriesCount", 0);
        requestRetriesDelay = intProp("RequestRetriesDelay", 0);
        locateRequest = boolProp("LocateRequest", false);
        requestTimeout = intProp("RequestTimeout", 0);
        locateRequestTimeout = intProp("LocateRequestTimeout", 0);
        fragmentTimeout = intProp("FragmentTimeout", 0);
        fragmentSize = intProp("FragmentSize", 1024);
        bufferSize = intProp("BufferSize", 2048);
        allowUserInterrupt = boolProp("AllowUserInterrupt", false);
        // Narrowed to short, and MaxGIOPMinor to byte, with no range check, so a value of 65536
        // here becomes 0.
        addressingDisposition = (short) intProp("AddressingDisposition", 0);
        connectionMultiplicity = intProp("ConnectionMultiplicity", 1);
        maxGIOPMinor = (byte) intProp("MaxGIOPMinor", 2);
        useWorkQueue = boolProp("UseWorkQueue", false);
        useChannelFramework = boolProp("UseChannelFramework", false);
        alwaysSendConnectionContexts = boolProp("AlwaysSendConnectionContexts", false);
        cbSupported = boolProp("SendingContextRunTimeSupported", true);
        // Sets a static flag, so the Debug property of the latest ORB set up governs trace logging
        // for every ORB in the JVM.
        ORBRas.isTrcLogging = boolProp("Debug", false);
        wlmPlugin = (WLMPlugin) plugin("WLMPlugin");
        pmiPlugin = (PMIPlugin) plugin("PMIPlugin");
        lsdPlugin = (LSDPlugin) plugin("LSDPlugin");
        // Numbered only after the plug-ins load, so a failing plug-in uses up no instance number.
        thisInstanceNumber = INSTANCES.incrementAndGet();
        codeSets = CodeSetComponentInfo.getDefault();
        // The context data is an encapsulation holding the extended version as a ushort, then
        // major and minor packed into one ulong.
        partnerCtx = encapsulation(1229081874, s -> {
            s.write_ushort(PartnerVersionUtil.THIS_EXTENDED);
            s.write_ulong(PartnerVersionUtil.pack(PartnerVersionUtil.THIS_MAJOR, PartnerVersionUtil.THIS_MINOR));
        });
        // An encapsulation holding the single octet 2, the maximum stream format version.
        streamFormatCtx = encapsulation(17, s -> s.write_octet((byte) 2));
        // The client GIOP, thread pool and interceptor manager are created only after every field
        // above is set, and the initializers run last, once the ORB is fully configured.
        clientGIOP = new ClientGIOP(this);
        threadPool = new ThreadPool();
        interceptorManager = new InterceptorManager(this);
        interceptorManager.runInitializers(args, this.props);
    }

    private int intProp(final String name, final int def) {
        // A missing property falls back to the default, and surrounding spaces are trimmed. A
        // non-numeric value throws NumberFormatException out of set_parameters.
        return Integer.parseInt(props.getProperty(P + name, Integer.toString(def)).trim());
    }

    private boolean boolProp(final String name, final boolean def) {
        // Any value other than a case-insensitive "true" reads as false.
        return Boolean.parseBoolean(props.getProperty(P + name, Boolean.toString(def)).trim());
    }

    /** Loads the plug-in named by the property (no-arg constructor); null if none is named. */
    private Object plugin(final String name) {
        final String cls = props.getProperty(P + name);
        if (cls == null) {
            return null;
        }
        try {
            // The class needs an accessible no-argument constructor. The instance is returned
            // uncast, and set_parameters casts it to the plug-in interface, so a class of the
            // wrong type fails there with ClassCastException.
            return Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
        } catch (final ReflectiveOperationException e) {
            // Reflection failures become INITIALIZE with the cause kept, so set_parameters stops
            // at the first plug-in that fails to load.
            final INITIALIZE ie = new INITIALIZE("Cannot load " + name + " " + cls, 0, CompletionStatus.COMPLETED_NO);
            ie.initCause(e);
            throw ie;
        }
    }

    @Override
    protected void set_parameters(final java.applet.Applet app, final Properties props) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public String[] list_initial_services() {
        // Lists only names added through register_initial_reference, in no fixed order.
        return initialReferences.keySet().toArray(new String[0]);
    }

    @Override
    public org.omg.CORBA.Object resolve_initial_references(final String name) throws InvalidName {
        final org.omg.CORBA.Object obj = initialReferences.get(name);
        if (obj == null) {
            throw new InvalidName(name);
        }
        return obj;
    }

    @Override
    public String object_to_string(final org.omg.CORBA.Object obj) {
        // Stringifies the IOR that objectToIOR builds, connecting a servant first if needed.
        return objectToIOR(obj).stringify();
    }

    @Override
    public org.omg.CORBA.Object string_to_object(final String s) {
        return iorToObject(com.ibm.rmi.IOR.destringify(this, s));
    }

    @Override
    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return newOutputStream();
    }

    /** Gives the servant an object key and an IOR on the listener; a connected servant keeps its IOR. */
    @Override
    public synchronized void connect(final org.omg.CORBA.Object obj) {
        // The servant must be both, because process calls _ids on it and casts it to
        // InvokeHandler.
        if (!(obj instanceof ObjectImpl) || !(obj instanceof InvokeHandler)) {
            throw new BAD_PARAM("Not an ObjectImpl and InvokeHandler: " + obj, 0, CompletionStatus.COMPLETED_NO);
        }
        final ObjectImpl servant = (ObjectImpl) obj;
        // containsValue scans the whole map, so a repeat connect costs time linear in the number
        // of servants but changes nothing.
        if (servants.containsValue(servant)) {
            return;
        }
        // Starts the listener so its host and port can go into the profile.
        final ServerGIOP server = getServerGIOP();
        // Keys are OBJ followed by the counter, one byte per character; for example, the third
        // connect in the JVM gives OBJ3.
        final ObjectKey key = new ObjectKey(("OBJ" + KEYS.incrementAndGet()).getBytes(StandardCharsets.ISO_8859_1));
        // The type id is the servant's first repository id, so an empty _ids() fails here. The
        // profile carries GIOP 1.<MaxGIOPMinor>, the listener address, this ORB's code sets, the
        // java.rmi.server.codebase system property and the packed partner version.
        final IOR ior = new com.ibm.rmi.IOR(this, servant._ids()[0], new Profile((byte) 1, getMaxGIOPMinor(), server.getHost(), server.getPort(), key,
                codeSets, System.getProperty("java.rmi.server.codebase"), PartnerVersionUtil.THIS_EXTENDED,
                PartnerVersionUtil.pack(PartnerVersionUtil.THIS_MAJOR, PartnerVersionUtil.THIS_MINOR)));
        // The delegate is set before the servant is put in the map, so any servant found there
        // already has its IOR.
        servant._set_delegate(delegate(ior));
        servants.put(key, servant);
        Trc.info("connected ", ior.getTypeId(), CLASS, "connect");
    }

    @Override
    public void disconnect(final org.omg.CORBA.Object servant) {
        // Removes every entry whose value equals the servant. Its delegate stays set, so
        // objectToIOR keeps returning the old IOR, while requests for its key get
        // OBJECT_NOT_EXIST.
        servants.values().remove(servant);
    }

    @Override
    public void shutdown(final boolean wait) {
        // The field is read once; it stays null if the listener was never started, and then only
        // the client side and the pool are shut down.
        final ServerGIOP server = serverGIOP;
        if (server != null) {
            server.shutdown();
        }
        clientGIOP.shutdown();
        threadPool.shutdown();
    }

    @Override
    public void destroy() {
        shutdown(true);
    }

    /** The servant behind getCodeBaseServant: no CodeBase operation is served. */
    private static final class CodeBaseServant extends ObjectImpl implements InvokeHandler {
        @Override
        public String[] _ids() {
            return new String[] { "IDL:omg.org/SendingContext/CodeBase:1.0" };
        }

        @Override
        public OutputStream _invoke(final String method, final InputStream input, final ResponseHandler handler) {
            throw new BAD_OPERATION(method, 0, CompletionStatus.COMPLETED_NO);
        }
    }
}

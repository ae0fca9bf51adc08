package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;

import java.util.Properties;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The IIOP ORB: its properties, plug-ins, client and server GIOP, and the
 * request handler that dispatches to connected servants.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements RequestHandler {
    public static long orbLoadTime = System.currentTimeMillis();
    public int thisInstanceNumber;

    // properties
    public boolean alwaysSendConnectionContexts() { throw new NO_IMPLEMENT(); }
    public short getAddressingDisposition() { throw new NO_IMPLEMENT(); }
    public boolean getAllowUserInterrupt() { throw new NO_IMPLEMENT(); }
    public int getBufferSize() { throw new NO_IMPLEMENT(); }
    public boolean getCbSupported() { throw new NO_IMPLEMENT(); }
    public int getConnectionMultiplicity() { throw new NO_IMPLEMENT(); }
    public int getFragmentTimeout() { throw new NO_IMPLEMENT(); }
    /** FragmentSize in bytes; 0 means never fragment. */
    public int getFragmentSize() { throw new NO_IMPLEMENT(); }
    public int getLocateRequestTimeout() { throw new NO_IMPLEMENT(); }
    public byte getMaxGIOPMinor() { throw new NO_IMPLEMENT(); }
    public int getRequestTimeout() { throw new NO_IMPLEMENT(); }
    public boolean useWorkQueue() { throw new NO_IMPLEMENT(); }
    /** The properties the ORB was initialized with. */
    public Properties getProperties() { throw new NO_IMPLEMENT(); }

    // plug-ins and parts
    public LSDPlugin getLSDPlugin() { throw new NO_IMPLEMENT(); }
    public PMIPlugin getPMIServer() { throw new NO_IMPLEMENT(); }
    public ThreadPool getThreadPool() { throw new NO_IMPLEMENT(); }
    /** The listener, started on first use. */
    public ServerGIOP getServerGIOP() { throw new NO_IMPLEMENT(); }
    /** This ORB's own code sets. */
    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() { throw new NO_IMPLEMENT(); }
    /** This ORB's CodeBase reference (an IOR that points at its listener). */
    public org.omg.CORBA.Object getCodeBaseServant(final Connection connection) { throw new NO_IMPLEMENT(); }
    /** Context 1229081874 with this ORB's version. */
    public ServiceContext getPartnerServiceCtx() { throw new NO_IMPLEMENT(); }
    /** Context 17 (RMICustomMaxStreamFormat). */
    public ServiceContext getStreamFormatVersionCtx() { throw new NO_IMPLEMENT(); }

    // streams
    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream() { throw new NO_IMPLEMENT(); }
    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final Connection connection) { throw new NO_IMPLEMENT(); }
    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final Connection connection, final byte major, final byte minor) { throw new NO_IMPLEMENT(); }

    /** A stub whose delegate is a ClientDelegate on the IOR; null for a nil IOR. */
    public org.omg.CORBA.Object iorToObject(final IOR ior) { throw new NO_IMPLEMENT(); }

    // RequestHandler
    @Override
    public IOR locate(final ObjectKey key) { throw new NO_IMPLEMENT(); }

    @Override
    public Object process(final ServerRequestReader request) { throw new NO_IMPLEMENT(); }
    // com.ibm.rmi.corba.ORB
    @Override public ClientGIOP getClientGIOP() { throw new NO_IMPLEMENT(); }
    @Override public Object getInterceptorManager() { throw new NO_IMPLEMENT(); }
    @Override public boolean getLocateRequest() { throw new NO_IMPLEMENT(); }
    @Override public int getRequestRetriesCount() { throw new NO_IMPLEMENT(); }
    @Override public int getRequestRetriesDelay() { throw new NO_IMPLEMENT(); }
    @Override public Object newInputStream(final byte[] data, final int length) { throw new NO_IMPLEMENT(); }
    /** The IOR of a stub (its delegate's), or of a servant, which is connected first. */
    @Override public IOR objectToIOR(final org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
    @Override public boolean useChannelFramework() { throw new NO_IMPLEMENT(); }

    // org.omg.CORBA.ORB
    @Override protected void set_parameters(final String[] args, final Properties props) { throw new NO_IMPLEMENT(); }
    @Override protected void set_parameters(final java.applet.Applet app, final Properties props) { throw new NO_IMPLEMENT(); }
    @Override public String[] list_initial_services() { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Object resolve_initial_references(final String name) throws org.omg.CORBA.ORBPackage.InvalidName { throw new NO_IMPLEMENT(); }
    @Override public String object_to_string(final org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.Object string_to_object(final String s) { throw new NO_IMPLEMENT(); }
    @Override public org.omg.CORBA.portable.OutputStream create_output_stream() { throw new NO_IMPLEMENT(); }
    @Override public void connect(final org.omg.CORBA.Object servant) { throw new NO_IMPLEMENT(); }
    @Override public void disconnect(final org.omg.CORBA.Object servant) { throw new NO_IMPLEMENT(); }
    @Override public void shutdown(final boolean wait) { throw new NO_IMPLEMENT(); }
    @Override public void destroy() { throw new NO_IMPLEMENT(); }
}

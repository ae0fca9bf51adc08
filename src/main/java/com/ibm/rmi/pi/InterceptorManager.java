package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.Properties;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Registers the portable interceptors and runs their interception points.
 */
public class InterceptorManager {
    public InterceptorManager(final com.ibm.rmi.iiop.ORB orb) { throw new NO_IMPLEMENT(); }

    /**
     * Runs each org.omg.PortableInterceptor.ORBInitializerClass.&lt;class&gt;
     * initializer (pre_init, then post_init) with an ORBInitInfo.
     */
    public void runInitializers(final String[] args, final Properties props) { throw new NO_IMPLEMENT(); }

    /** @return the CurrentImpl */
    public Object getPICurrent() { throw new NO_IMPLEMENT(); }

    public boolean haveClientInterceptors() { throw new NO_IMPLEMENT(); }

    public boolean haveServerInterceptors() { throw new NO_IMPLEMENT(); }

    /** Reverse registration order; an interceptor's exception propagates. */
    public void iterateReceiveReply(final ClientRequestInfoImpl info) { throw new NO_IMPLEMENT(); }

    public void iterateReceiveException(final ClientRequestInfoImpl info) throws ForwardRequest { throw new NO_IMPLEMENT(); }

    public void iterateReceiveOther(final ClientRequestInfoImpl info) throws ForwardRequest { throw new NO_IMPLEMENT(); }

    /** Runs receive_request_service_contexts on the server interceptors. */
    public void iterateReceiveRequestServiceContexts(final ServerRequestImpl request) throws ForwardRequest { throw new NO_IMPLEMENT(); }
}

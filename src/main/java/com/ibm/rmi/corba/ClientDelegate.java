/*
 * Turns calls on a remote CORBA object reference into GIOP requests and retries them when they
 * fail. It holds the reference's IOR and a located IOR, which can be replaced by a LocateRequest
 * reply or a location forward. createRequest builds a ClientRequest through the ORB's ClientGIOP,
 * first sending a LocateRequest when one is scheduled or, when the WLM plugin is active, letting
 * the plugin choose the target. invoke(ClientRequest) sends the request, runs client interceptors
 * and consumes service contexts. It then loops on location forwards, addressing-mode replies and
 * retryable system exceptions. When a retry needs the request marshalled again, the request is
 * parked in a per-thread cache and a RemarshalException makes the stub call createRequest again,
 * which reuses the cached retry count and IOR. setOrb must follow unmarshal for the WLM plugin and
 * the locate setting to be set up.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Client-side delegate for remote CORBA object references.
 */

public class ClientDelegate extends ClientSubcontract
	implements com.ibm.CORBA.iiop.ClientSubcontract
{
    /**
     * Class name passed to Trc as the tag of trace entries.
     */
    private static final String CLASS = ClientDelegate.class.getName();

    // ORB containing this ClientDelegate.
    protected ORB          orb;
    /**
     * IOR set by unmarshal. It is used for equivalence, hashing, codebase lookup and type checks,
     * and as the fallback target when the located IOR cannot be reached.
     */
    protected IOR          ior;
    /**
     * Target of requests when no WLM plugin is active. It starts equal to ior and is replaced by a
     * LocateRequest result or by a location forward in a reply.
     */
    protected IOR          locatedIOR;
    /**
     * Counts remarshals caused by a MARSHAL with minor code 0. It is 1 after the one allowed
     * remarshal and 2 once no further one may be tried.
     */
    private   int          		suidRetry;
    /**
     * Non-null only if the ORB supplied a plugin and its initialize accepted this delegate and
     * IOR. While it is non-null, the current target IOR is kept in piCurrent instead of
     * locatedIOR.
     */
    private   WLMPlugin          WLMClient = null;
    /**
     * Per-delegate store for the WLM target IOR. It is set in setOrb only when the plugin
     * initialised, and read only while WLMClient is non-null.
     */
    private   CurrentImpl 		piCurrent;
    /**
     * When true, the next request creation first sends a LocateRequest through locate, which
     * clears the flag.
     */
    private   boolean       		needLocateRequest = false;
    /**
     * True when the last located IOR was equivalent to the IOR it was located from. In that case
     * setOrb and the retry paths do not schedule another LocateRequest.
     */
    private   boolean       		isDirect = false;
    // Cache of repository ids answered by the server through _is_a
    private   static Vector 	isACache = new Vector();
    /**
     * Positions in the shared isACache for which this delegate's server answered true; numTrues is
     * the count of valid entries.
     */
    private   int[]              isATrues = new int[10];
    private   int                numTrues = 0;
    /**
     * Positions in isACache answered false by this delegate's server, with numFalses valid
     * entries.
     */
    private   int[]              isAFalses = new int[10];
    private   int                numFalses = 0;
    /**
     * Locks guarding the growth of, and appends to, the true array and the false array
     * respectively.
     */
    private   Object				syncObjectTrue = new Object();
    private   Object				syncObjectFalse = new Object();
    /**
     * When present, receives marshalling time: createRequest stamps the start time and
     * invoke(target, out) reports the elapsed milliseconds.
     */
    private   PMIPlugin 			pmiServer;
    
    // Requests to be remarshalled, keyed by thread
    private Hashtable threadCache = new Hashtable(1);

    /**
     * Number of extra attempts allowed for a retryable failure, and the pause in milliseconds
     * before each one; both are loaded in setRetries.
     */
    private int requestRetriesCount = 0;
    private int requestRetriesDelay = 0;

    /**
     * Identity string from Object.toString, captured once. This class's own toString returns the
     * IOR string and can return null.
     */
    private final String traceThis = super.toString();

    /**
     * States of the loop in _createRequest_WLM: build the request, ask the plugin for another
     * target after a failure, or stop.
     */
    private static final int REQUEST = 0;
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;
    
    /**
     * Cause recorded by the last failed private createRequest. It is attached to the TRANSIENT
     * thrown when both the located and the initial IOR fail.
     */
    private Throwable initial_Cause = null;
    
    /**
     * Returns the initial IOR, not the located one, so a passed-on reference keeps its original
     * target.
     */
    public IOR marshal()
    {
	return ior;
    }

    /**
     * Both IORs are reset to the new one and isDirect is cleared, so any earlier locate result is
     * dropped. WLM setup is not touched here; it happens in setOrb.
     */
    public void unmarshal(IOR ior)
    {
	this.ior   = ior;
	this.locatedIOR = ior;
	isDirect        = false;
	if (ORBRas.isTrcLogging )
	{
	    ORBRas.orbTrcLogger.trace(8208L,
				     traceThis, "unmarshal:283", "ior and locatedIOR=", (ior == null) ? null : ior.stringify(), ior);
	}
    }

    // get the initial IOR, not the located IOR
    public IOR getInitialIOR() {
        // Unlike locatedIOR(), this ignores forwards and WLM choices.
        return ior;
    } 

    /**
     * Obtain the IOR to be used in a Request message. When the WLM
     * plugin is active, the IOR held in the PI current for this
     * delegate takes precedence; otherwise the located IOR is used.
     * @return IOR the Interoperable Object Reference.
     */

    public final IOR locatedIOR()
    {
	IOR ior = null;

	if ( null != WLMClient )
	{
	    ior = (IOR)piCurrent.getIOR(this);
	    if (ORBRas.isTrcLogging )
	    {
		ORBRas.orbTrcLogger.trace(8208L,
					 traceThis,"locatedIOR:314", "<piCurrent.getIOR", ior);
	    }
	}
	// piCurrent has no IOR for this delegate until the plugin has chosen one, so the located IOR
	// is used.
	if ( ior == null )
	{
	    ior = locatedIOR;
	}
	return ior;
    }

    /**
     * Stores the ORB, then, only if an IOR is already set, initialises the WLM plugin and the
     * locate setting. Retry and PMI settings are loaded in every case.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb)
    {
	this.orb = (ORB) orb;
	Trc.begin(CLASS, "setOrb (ORB):339");

	// Skip this block while no IOR is set
	if ( ior != null )
	{
		
	    // WLM setup runs once per delegate; on a later call the existing plugin is kept and only a
	    // trace line is written.
	    if ( WLMClient == null )
	    {
		WLMClient = orb.getWLMPlugin();
		if ( WLMClient != null )
		{
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
						 traceThis,"setOrb (ORB):355", ">WLMClient.initialize");
		    }
 		    // If initialize rejects this reference, WLMClient goes back to null, so every later
 		    // path uses the plain located-IOR logic.
 		    if ( WLMClient.initialize(this, ior) )
		    {
			piCurrent = (CurrentImpl)(((InterceptorManager)orb.getInterceptorManager()).getPICurrent());
		    }
		    else
		    { 
			WLMClient = null;
		    }
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
						 traceThis,"setOrb (ORB):369", "<WLMClient.initialize", piCurrent);
		    }
		}
	    }
	    else
	    {
		ORBRas.orbTrcLogger.trace(4104L,
					 traceThis,"setOrb (ORB):383", "WLMClient already initialized");
	    }
	    // A direct reference was already found equivalent to its located form, so no new
	    // LocateRequest is scheduled.
	    if ( ! isDirect )
	    {
	    	needLocateRequest = orb.getLocateRequest();
	    }
	}
	// Loaded even when no IOR is set yet.
	pmiServer = orb.getPMIServer();

	setRetries();

	if (ORBRas.isTrcLogging )
	{
		ORBRas.orbTrcLogger.exit(4100L,
					 traceThis,"setOrb (ORB):402");
	}
    }

    /**
     * Reads the retry count and delay from the orb.
     */
    private final void setRetries() {
	requestRetriesCount = orb.getRequestRetriesCount();
	requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Sends the request and loops until it can return a reply. Each pass runs the interceptors and
     * then picks a retry IOR from a location forward, an addressing-mode reply, a retryable system
     * exception or a WLM plugin decision. With no retry IOR the response is returned. Otherwise
     * the request is either re-sent in place with reInvoke, or cached for this thread and a
     * RemarshalException thrown so the caller builds it again.
     */
    public ClientResponse invoke(ClientRequest request)
	throws RemarshalException
    {
	Throwable     exc       = null;
	ClientResponse response = null;
	ClientRequestImpl req   = (ClientRequestImpl)request;
	Object    cachedExc     = null;
	// Once set, it stays true for the rest of this call, so every later retry in the loop goes
	// through remarshalling.
	boolean   addressingRetry = false;
	
	
	if ( ORBRas.isTrcLogging )
	{
	    ORBRas.orbTrcLogger.entry(4100L,
				     traceThis,"invoke:439");
	}

	while ( true )
	{
	    IOR retryIOR = null;
	    // each try starts without the failure of the try before it
	    exc = null;

	    try
	    {
	    try
	    {
		// A failure stored on the request earlier is raised here, so it passes through the same
		// interceptor and retry handling as a failed send.
		req.throwCachedException();
		response = request.invoke();
	    }
	    catch (Throwable e)
	    {
		// The throwable is kept instead of thrown so that the receive interceptors see it;
		// intercept rethrows it afterwards. ThreadDeath is the only one rethrown at once.
		exc = e;
		ORBRas.orbTrcLogger.trace(4104L,
					 traceThis,"invoke:456", "Caught Throwable_1", e);

		if ( e instanceof ThreadDeath )
		{
		    throw (ThreadDeath)e;
		}
	    }

	    // intercept can throw ForwardRequest, caught below to retry at the forwarded object, or a
	    // SystemException, caught below for retry handling.
	    intercept(req, response, exc);

	    // A one-way request has no reply to examine; the plugin is told the call ended and null is
	    // returned.
	    if ( request.isOneWay() )
	    {
		if ( WLMClient != null )
		{
		    IOR iortn = (IOR)(piCurrent.getIOR(this));
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
						 traceThis,"invoke:472", ">WLMClient.postInvoke", iortn);
		    }
		    WLMClient.postInvoke(this,iortn);
		}

		if ( ORBRas.isTrcLogging )
		{
		    ORBRas.orbTrcLogger.exit(4100L,
					    traceThis,"invoke:482", "one-way");
		}
		return null;
	    }

	    // Code base and partner version contexts are recorded on the connection before anything
	    // else reads the reply.
	    consumeServiceContexts (response);


	    // Outside the channel framework, the connection is marked once a reply arrives that is not
	    // a forward, not an addressing-mode request, and not a system exception other than one
	    // completed YES, and the reference is not a bootstrap one. A failure here is traced and
	    // ignored so the call itself is unaffected.
	    if (!orb.useChannelFramework()) {
	    try {
	      /* Set PostInitialRequestContexts on Connection */
	      Connection conn = ((IIOPInputStream)response).getConnection();
	      if ( conn != null &&
	  	   !conn.isPostInitialRequestContexts() &&
		   !response.isLocationForward() &&
		   !((ClientResponseReader)response).isNeedsAddressingMode() &&
		   ( !response.isSystemException() || 
		     response.getSystemException().completed == CompletionStatus.COMPLETED_YES ) &&
		   !ior.isBootstrap()
		 )

	      {
		conn.setPostInitialRequestContexts();
	      }
	    } catch (Throwable e) {
		    ORBRas.orbTrcLogger.trace(4104L,
					 traceThis,"invoke:513", "Caught Throwable_2", e);
		    if ( e instanceof ThreadDeath )
		    {
			throw (ThreadDeath)e;
		    }
	    }
	    }

	    // With WLM the forwarded IOR goes into piCurrent; without it, the IOR replaces locatedIOR,
	    // so later requests on this reference also go to the forwarded object.
	    if (response.isLocationForward())
	    {
		retryIOR = response.getForwardedIOR();
		if (ORBRas.isTrcLogging )
		{
		    ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"invoke:528", "isLocationForward to", (retryIOR == null) ? null : retryIOR.stringify(), retryIOR);
		}
		if ( WLMClient != null )
		{
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
						 traceThis,"invoke:538", ">piCurrent.setIOR");
		    }
		    piCurrent.setIOR(this,retryIOR);
		}
		else
		{
		    locatedIOR = retryIOR;
		}
	    }
	    else if ( ((ClientResponseReader)response).isNeedsAddressingMode() )
	    {
		((IIOPInputStream)response).getConnection().setAddressingDisposition(((ClientResponseReader)response).getAddressingDisposition());
		// The connection now uses the addressing disposition the server asked for, and the same
		// target is tried again. The flag forces that retry through remarshalling.
		addressingRetry = true;
		retryIOR = locatedIOR();
		if (ORBRas.isTrcLogging )
		{
		    ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"invoke:556", "isNeedsAddressingMode", retryIOR);
		}
	    }
	    else if ( response.isSystemException() )
	    {
	  	SystemException sysEx = response.getSystemException();
		if (ORBRas.isTrcLogging )
		{
		    ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"invoke:565", "isSystemException", sysEx.toString());
		}
		if ( WLMClient == null )
		{
			// Without WLM, a system exception is retried against the initial IOR, not the located
			// one. This happens only while the request's retry count is below requestRetriesCount
			// and exceptionIsRetryable accepts the exception. With a count of 2, the first two
			// such failures are retried and the third is returned. A LocateRequest is rescheduled
			// unless the reference is direct.
			if( request.getRetryCount() < requestRetriesCount  && exceptionIsRetryable(sysEx)) {
			  request.incRetryCount();
                          retryIOR = ior;
                          if ( (ior != null) && ( !isDirect) ) {
                            needLocateRequest = orb.getLocateRequest();
			  }
 			  if (requestRetriesDelay > 0) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L,
						 traceThis,"invoke:641", "Sleeping: Delay(" + requestRetriesDelay + ")");
				}
				_CDSleep(requestRetriesDelay);
			  }
			}
		}
                else if ( WLMClient != null )
		{
		    // With WLM, the plugin decides. If it returns null or throws, the response is returned
		    // carrying its system exception. If it returns a non-null IOR, that IOR is stored in
		    // piCurrent and used for the retry.
		    IOR iortn = (IOR)(piCurrent.getIOR(this));
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"invoke:576", ">WLMClient.handleRemoteException", iortn);
		    }
                    try{
                        retryIOR = WLMClient.handleRemoteException(this,iortn,sysEx);
                    } catch ( Exception e) {
                        if ( ORBRas.isTrcLogging )
                        {
                            ORBRas.orbTrcLogger.exception(4104L, traceThis,"invoke:589",e);
                            ORBRas.orbTrcLogger.exit(4100L, traceThis,"invoke:593");
                        }
                        return response;
                    }
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
					 traceThis,"invoke:602", "<WLMClient.handleRemoteException", (retryIOR==null) ? null : retryIOR.stringify(), retryIOR);
		    }
		    if ( retryIOR == null )
		    {
			if ( ORBRas.isTrcLogging )
			{
			    ORBRas.orbTrcLogger.exit(4100L,
						    traceThis,"invoke:612");
			}
			return response;
		    }
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
					 traceThis,"invoke:619", ">piCurrent.setIOR", retryIOR);
		    }
		    // update CurrentImpl with retryIOR
		    piCurrent.setIOR(this,retryIOR);
		}
	    }
	    }
	    catch ( ForwardRequest e )
	    {
		if (ORBRas.isTrcLogging )
		{
		    ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"invoke:655", e.toString());
		}
		// A ForwardRequest raised by an interceptor is turned into an IOR and retried. Unlike a
		// forward in the reply, it does not update locatedIOR or piCurrent.
		retryIOR = orb.objectToIOR(e.forward);
		if (ORBRas.isTrcLogging )
		{
		    ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"invoke:663", "ForwardRequest to", (retryIOR==null) ? null : retryIOR.stringify(), retryIOR);
		}
	    }
	    catch (SystemException sx)
	    {
		Trc.warn(sx, CLASS, "invoke:668");
		// A SystemException thrown out of the send or the interceptors is retried against the
		// initial IOR only when it is a COMM_FAILURE with this minor code and retries remain.
		// Otherwise it propagates, unless the WLM plugin supplies a new IOR.
		if( request.getRetryCount() < requestRetriesCount  &&  sx instanceof COMM_FAILURE &&
		    ((COMM_FAILURE)sx).minor == 0x4942F310 )
		{
		    request.incRetryCount();
		    retryIOR = ior;
		}
		else
		{
		    if ( WLMClient == null )
		    {
		    	throw sx;
		    }

		    IOR iortn = (IOR)(piCurrent.getIOR(this));
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"invoke:682", ">WLMClient.handleRemoteException", iortn);
		    }
		    retryIOR = WLMClient.handleRemoteException(this,iortn,sx);
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
					 traceThis,"invoke:693", "<WLMClient.handleRemoteException", (retryIOR==null) ? null : retryIOR.stringify(), retryIOR);
		    }
		    if ( retryIOR == null )
		    {
		    	throw sx;
		    }
		    // update CurrentImpl with retryIOR
		    piCurrent.setIOR(this,retryIOR);
		}
	    }

	    // No retry target, so the call ends. With WLM, postInvoke receives the IOR last used.
	    if (retryIOR == null )
	    {
		if ( WLMClient != null )
		{
		    IOR iortn = (IOR)(piCurrent.getIOR(this));
		    if (ORBRas.isTrcLogging )
		    {
			ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"invoke:751", ">WLMClient.postInvoke", iortn);
		    }
		    WLMClient.postInvoke(this,iortn);
		}
		if ( ORBRas.isTrcLogging )
		{
		    ORBRas.orbTrcLogger.exit(4100L, traceThis,"invoke:760");
		}
		return response;
	    }
	    else
	    {
		// The request can be re-sent in place only if it is fully marshalled, has not been partly
		// sent as fragments, and no LocateRequest or addressing change is pending. Otherwise it is
		// cached with its retry IOR, and the RemarshalException makes the stub call createRequest,
		// which removes the cache entry.
		if ( needLocateRequest ||
		     addressingRetry ||
		     !(req.isMarshalComplete()) || // Not marshaled 
		       (req.isFragmentable() &&   // Marshaled but fragmentable
		       req.isFirstFragSent() )  ) // and already partly sent
		{
		    // cache the request and its ior for the retry
		    request.setRetryIOR(retryIOR);
		    // Keyed by thread so that concurrent calls on the same reference each find their own
		    // pending retry.
		    threadCache.put(Thread.currentThread(), request);

		    throw new RemarshalException(); 
		}
		
		// Simply reuse the request with the new IOR
		request.reInvoke(retryIOR);
	    }


	}    // while true
    }


    /**
     * Stream-level entry used by stubs; it maps the outcome of invoke(ClientRequest) to the
     * portable contract. A one-way call returns null and success returns the reply stream. A user
     * exception becomes ApplicationException, a forward becomes RemarshalException, and a system
     * exception is thrown.
     */
    public InputStream invoke(org.omg.CORBA.Object target, OutputStream out)
	throws ApplicationException, RemarshalException
    {
	if ( ORBRas.isTrcLogging ) {
	      ORBRas.orbTrcLogger.entry(4100L,
				   traceThis,"invoke:797", (target==null)?null:target.getClass(),
				   (out==null)?null:out.getClass());
	}

	// out must be the ClientRequest returned by createRequest, otherwise this cast fails.
	ClientRequest request = (ClientRequest)out;
	ClientResponse response = invoke(request);

        // pmi data
        if ( null != pmiServer ) {
            long curTime = System.currentTimeMillis();
            // Measured from the start time stamped in createRequest.
            pmiServer.postRequestMarshalling(curTime - request.getMarshalStartTime());
	}

	if ( request.isOneWay() )
	{
	    if ( ORBRas.isTrcLogging )
	    {
		ORBRas.orbTrcLogger.exit(4100L,
					traceThis,"invoke:818", "one-way");
	    }

	   ((ClientRequestImpl)out).releaseBuffer();
	    return null;
	}
	else if ( response.isSystemException() )
	{

	    SystemException sysEx = response.getSystemException();
     	    ORBRas.orbTrcLogger.trace(4104L,
				traceThis,"invoke:831", "Received SystemException ", sysEx);

	    /* First Check for UnknownExceptionInfo (service context 9) */
	    ServiceContext sc = response.getServiceContext(9);
	    // Service context 9 carries the Java exception behind the system exception. It is read as
	    // a value from a CDR stream over the context bytes, set to the reply's GIOP version, and
	    // thrown wrapped in UnknownException.
	    if ( sc != null ) {
                byte[] buf = sc.getContextData();
                Connection connection = null;
                try{
		    connection = ((IIOPInputStream)response).getConnection();
		} catch (Throwable e) {
                    ORBRas.orbTrcLogger.trace(4104L,
				traceThis,"invoke:848", "Caught Throwable ", e);
		    if ( e instanceof ThreadDeath )
		    {
			throw (ThreadDeath)e;
		    }
		}

		com.ibm.CORBA.iiop.CDRInputStream infin =
			com.ibm.CORBA.iiop.ORB.createCDRInputStream(
					(com.ibm.CORBA.iiop.ORB)orb,
					buf,
					buf.length,
					connection);

		((com.ibm.rmi.iiop.CDRInputStream)infin).setGIOPVersion(
						response.getGIOPMajor(),
						response.getGIOPMinor(),true);	
		// The context data begins with its own byte-order flag, which must be read before
		// read_value.
		infin.consumeEndian();

		Throwable tx2;
		try {
		    tx2 = (Throwable)infin.read_value();

		    if ( tx2 != null ) {
			ORBRas.orbTrcLogger.trace(4104L,
				    traceThis,"invoke:873", "Throwable from UnknownExceptionInfo ", tx2);
		    }
		    // A non-empty message from the system exception replaces the message of the
		    // unmarshalled throwable.
		    String origMsg = sysEx.getMessage();
		    if ((origMsg != null) && (origMsg.length() > 0)) {
			setDetailMessage(tx2,origMsg);
		    }
		} catch (ThreadDeath e) {
		    ORBRas.orbTrcLogger.trace(4104L,
                            traceThis,"invoke:890", "Caught ThreadDeath", e);
		    throw e;
		}
		catch (Throwable e)
		{
		    // If the carried exception cannot be read, the original system exception is thrown
		    // instead.
		    ORBRas.orbTrcLogger.trace(4104L,
                            traceThis,"invoke:898", "Caught Throwable ", e);
		    throw sysEx;
		}

		throw new UnknownException(tx2);
	    }
	    
            // A MARSHAL with minor code 0 is remarshalled once if the
            // partner ORB version requires old repository ids.
            else if ( sysEx instanceof MARSHAL &&
		      sysEx.minor == 0 )
	    {
		// At most one remarshal is tried. When suidRetry is 0 and the partner version on the
		// connection calls for old repository ids, the counter becomes 1 and a RemarshalException
		// is thrown. Any later MARSHAL with minor 0 sets it to 2 and is thrown. The counter lives
		// on the delegate, not the request.
		if ( suidRetry < 2) {
		    PartnerVersion pv = null;
		    try {
                        pv = ((IIOPInputStream)response).getConnection();
		    } catch (Exception e) {
                        ORBRas.orbTrcLogger.exception(4104L,
						     traceThis,"invoke:923", e);
			// Default to second retry to break loop
			suidRetry = 2;
                    }

                    if( null!=pv ) {
			if (suidRetry == 0 && PartnerVersionUtil.useOldRepID(pv.getPartnerMajor(),pv.getPartnerMinor())) {
			    suidRetry++;

			    throw new RemarshalException();
                       	}
			// Already did one retry
			suidRetry = 2;
		    }
		}
	    }
		
	    throw sysEx;
	}
	else if ( response.isUserException() )
	{
	    // The id is peeked, not consumed, so the stub can still read the whole exception from the
	    // stream.
	    throw new ApplicationException(response.peekUserExceptionId(),
		(InputStream) response);
	}
	else if ( response.isLocationForward() )
	{
	    throw new RemarshalException(); 
	}

	if ( ORBRas.isTrcLogging )
	{
	    ORBRas.orbTrcLogger.exit(4100L,
				    traceThis,"invoke:951");
	}
	((ClientRequestImpl)out).releaseBuffer();
	return (InputStream)response;
    }


    // Sets the detail message of the given Throwable through reflection
    private void setDetailMessage(final Throwable th,final String newMessage) {
	 // Writes Throwable's private detailMessage field by reflection inside a privileged block and
	 // restores the field's accessibility afterwards. Any failure is traced and the message is
	 // left unchanged.
	 AccessController.doPrivileged(
	    new PrivilegedAction() {
		public Object run() {
	               try {
		         Field field = Throwable.class.getDeclaredField("detailMessage");
                         boolean accessibleStatus = field.isAccessible();
		         field.setAccessible(true);

		         field.set(th,newMessage);
		         field.setAccessible(accessibleStatus);

	                } catch (Exception e) {
			     ORBRas.orbTrcLogger.trace(4104L,
				        traceThis, "setDetailMessage:977", "Caught Exception ", e);
	         	}
			return null;
		}
	   }
	);
    }

    /**
     * Runs the receive interception point that matches the outcome: iterateReceiveReply,
     * iterateReceiveException or iterateReceiveOther. If an interceptor throws, that throwable
     * becomes the pending exception and the loop runs again. The next point is then
     * iterateReceiveException, or iterateReceiveOther for a ForwardRequest.
     */
    private void intercept(ClientRequest request,
    			   ClientResponse response,
    			   Throwable	  exc)
	throws ForwardRequest
    {
	InterceptorManager manager =
	    (InterceptorManager)orb.getInterceptorManager();

	if (manager.haveClientInterceptors()) {

	ClientRequestInfoImpl cri =
            (ClientRequestInfoImpl)
            ((ClientRequestImpl)request).getClientRequestInfo();

	/* Set info that does not change in the following loop */
	cri.setReply(response);

	// Starts as the send failure. When there is none, the reply's system or user exception is
	// used, but only for choosing the interception point.
	Throwable pendingException = exc;

	while (true) {
	    if ((pendingException == null) &&
		(response != null)) {
		if (response.isSystemException()) {
		    pendingException = response.getSystemException();
		}
		else if (response.isUserException()) {
		    pendingException = response.getUserException();
		}
	    }

	    try {
		if (pendingException == null) {
		    // No Java exception to throw
		    if ((response != null) && response.isLocationForward()) {
		        // A reply forward is reported with a null forward object.
		        cri.setLocationForward(null);
			manager.iterateReceiveOther(cri);
			break;
		    }

		    if (request.isOneWay()) {
			// no reply for a one-way request
			manager.iterateReceiveOther(cri);
			break;
		    }

		    manager.iterateReceiveReply(cri);
		    break;
		}
		else if (pendingException instanceof ForwardRequest) {
		    ForwardRequest fr = (ForwardRequest)pendingException;
		    cri.setLocationForward(fr.forward);
		    manager.iterateReceiveOther(cri);
		    break;
		}
		else
		{
		    cri.setException(pendingException);
		    manager.iterateReceiveException(cri);
		    break;
		}
	    } catch (Throwable intExc) {
		// Try matching completion status with existing
		if ((pendingException != null) &&
		    (intExc instanceof SystemException)) {	
		    if (pendingException instanceof SystemException) {
			((SystemException)intExc).completed = ((SystemException) pendingException).completed;
		    }
		    else if (pendingException instanceof UserException) {
			((SystemException)intExc).completed = CompletionStatus.COMPLETED_YES;
		    }
		}
		pendingException = intExc;
		exc = intExc;
	    }
	}
	}

	/* If there is a pending exception handle it appropriately */
	if (exc != null) {

            // Only exc is rethrown here: a send failure or an interceptor exception; exceptions
            // carried in the reply stay in the response. Runtime exceptions and ForwardRequest
            // propagate unchanged, and any other checked throwable becomes UNKNOWN completed
            // MAYBE.
            if (exc instanceof RuntimeException) {
                throw (RuntimeException) exc;
            }

	    if (exc instanceof ForwardRequest) {
		throw (ForwardRequest) exc;
	    }
	
            ORBRas.orbTrcLogger.trace(4104L,
                                    traceThis,"intercept:1069", exc.toString(), exc);
	
            throw new UNKNOWN( "Unexpected exception found while rethrowing pending exception after "
                               + "processing client-side response interceptor: " + exc.getMessage(),
                               1229127331,
                               org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
	}
    }

    /**
     * Consume ServiceContexts received in the response
     */
    public final void consumeServiceContexts (ClientResponse response) 
    {
	ServiceContext[] scs = response.getServiceContextList ();

	Connection connection = ((IIOPInputStream)response).getConnection();
	// With the channel framework and a live connection, the contexts are not processed here.
	if ( connection != null && orb.useChannelFramework() ) return;
	     
	for (int i = 0; i < scs.length; ++i) {
	    switch (scs [i].getId ()) {
		// The code base bytes are stored on the connection, where later value reads on it can find
		// them.
		case 6: // code base
		    byte [] data = scs [i].getContextData ();
		    if (connection != null) {
		      connection.setCodeBaseRefByteArray (data);
		    }
		    break;
                /* Check for PartnerVersion */
		case 1229081874:
		    // Layout: a byte-order flag, a ushort id, then a ulong packing major and minor
		    // versions. A packed value of 0 is recorded as PartnerVersionUtil.getORB11() with
		    // minor 0.
		    data = scs [i].getContextData ();
                    CDRInputStream in = (CDRInputStream)orb.newInputStream(data, data.length);
                    in.consumeEndian();
		    /* Read the Property Version ID */
	            short id = in.read_ushort ();
	            /* Read the packed version data */
	            int packedVer = in.read_ulong();
                    short major = PartnerVersionUtil.unpackMajor(packedVer);
                    short minor = PartnerVersionUtil.unpackMinor(packedVer);
 		    if ( connection != null ) {
                        if ( packedVer == 0 )  
			    connection.setPartnerVersion(PartnerVersionUtil.getORB11(),(short)0,id);
                        else
		       	    connection.setPartnerVersion(major,minor,id);
                    }

		    break;
	    	default:
		    break;
	    }
	}

    }

    /**
     * Create and return a ClientRequest to be used in a Request message.
     */
    public ClientRequest createRequest (org.omg.CORBA.Object target,
					String               operation,
					boolean              responseExpected)
    {
	// Same as the four-argument form with no DII Request.
	return createRequest(target, operation, responseExpected, null);
    }	

    /**
     * Returns null instead of throwing, so the caller can fall back to the other IOR; the failure
     * is kept in initial_Cause.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object target,
					IOR                  ior,
					String               operation,
					boolean              responseExpected,
					Request req2, boolean retrying)
    {
	ClientRequest req = null;
	
	try {
	    if (WLMClient != null) {
		req = _createRequest_WLM(target, ior, operation, responseExpected, req2, retrying);
	    }
	    else {
		req = _createRequest(target, ior, operation, responseExpected, req2);
	    }
	} catch (Exception e) {
	    Trc.warn(e.toString(), " for ", ior, CLASS,
		     "createRequest:1195");

	    // A TRANSIENT contributes only its own cause. A TRANSIENT without a cause leaves the
	    // previous initial_Cause in place.
	    if (e instanceof TRANSIENT) {
		Throwable trb = e.getCause();
		if (trb != null ) {
		    initial_Cause = trb;
		}
	    }
	    else {
		initial_Cause = e;
	    }
	}
	
	return req;
    }

    /**
     * Create and return a ClientRequest to be used in a Request message.
     * A request cached for the current thread marks a retry, whose retry
     * count and IOR are reused.
     */
    public ClientRequest createRequest (org.omg.CORBA.Object target,
					String               operation,
					boolean              responseExpected,
					Request              request)
    {
	if (ORBRas.isTrcLogging )
	{
	    ORBRas.orbTrcLogger.entry(4100L,
		traceThis,"createRequest:1245", (target == null) ? null : target.getClass(),
		operation);
	}

	ClientRequest req = null;
        ClientRequest newReq;
	int currentRetry = 0;
	// Defaults for a first attempt: retry count 0 and the located IOR.
	IOR currentIOR = locatedIOR;
	boolean retrying = false;

	// If we find a request in the thread cache, this is
	// a retry and we must use the cached retry values.
	newReq = (ClientRequest)threadCache.remove(Thread.currentThread());
	if (newReq != null)
	{
		currentRetry = newReq.getRetryCount();
		currentIOR = newReq.getRetryIOR();
		retrying = true;
	}

	req = createRequest(target, currentIOR, operation, responseExpected, request, retrying);

	// The located or forwarded target was unreachable, so the initial IOR is tried.
	if ( req == null ) {
	    Trc.info("retry with ior ", ior, CLASS,
			     "createRequest:1272");

	  // retry with original ior
	  req = createRequest(target, ior, operation, responseExpected, request, retrying);
	}

	if ( req == null ) {

	  // Both targets failed; COMPLETED_NO tells the caller the operation was not run.
	  TRANSIENT no_conn = new TRANSIENT("initial and forwarded IOR inaccessible",
					    1229127175, CompletionStatus.COMPLETED_NO);

	  if(initial_Cause != null) {
	    no_conn.initCause(initial_Cause);
	  }

	  throw no_conn;

	}

	// Restoring the count lets the retry limit in invoke span remarshals, not just one pass.
	req.setRetryCount(currentRetry);

	// if someone cares, save the time at which this operation was requested.
	if ( pmiServer != null ) {
	  long curTime = System.currentTimeMillis();
	  req.setMarshalStartTime(curTime);
	}

        if (ORBRas.isTrcLogging )
	{
		ORBRas.orbTrcLogger.exit(4100L,
			traceThis,"createRequest:1299");
	}
	return req;
    }

    public final void releaseReply(ClientResponse response,
                                   String         operation,
                                   Exception      exception)
    	throws WrongTransaction, SystemException
    {
    }

    public void releaseReply(org.omg.CORBA.Object target, InputStream in)
    {
    }

    /**
     * Two references are equivalent if they share this delegate or their initial IORs are
     * equivalent. A null or foreign-delegate reference gives false.
     */
    public final boolean is_equivalent(org.omg.CORBA.Object target,org.omg.CORBA.Object other)
    {
	if ( ORBRas.isTrcLogging )
	{
	    ORBRas.orbTrcLogger.entry(4100L,
		traceThis,"is_equivalent:1353", (target == null) ? null : target.getClass(),
		(other == null) ? null : other.getClass());
	}

	if ( other == null )
	{
	    if ( ORBRas.isTrcLogging )
	    {
		ORBRas.orbTrcLogger.exit(4100L,
			traceThis,"is_equivalent:1362", "false");
	    }
	    return false;
	}
	ObjectImpl objImpl;
	// A dynamic stub wraps the real stub, whose delegate is what gets compared.
	if(other instanceof DynamicStub)
		objImpl = ((DynamicStub)other).getStub();
	else
		objImpl = (ObjectImpl)other;

	ClientSubcontract sc = (ClientSubcontract)objImpl._get_delegate();

	if ( sc==this )
	{
	    if ( ORBRas.isTrcLogging )
	    {
		ORBRas.orbTrcLogger.exit(4100L,
			traceThis,"is_equivalent:1378", "true");
	    }
	    return true;
	}
	if ( ! (sc instanceof ClientDelegate) )
	{
	    if ( ORBRas.isTrcLogging )
	    {
		ORBRas.orbTrcLogger.exit(4100L,
			traceThis,"is_equivalent:1386", "false");
	    }
	    return false;
	}

	// Compares initial IORs, so forwards and WLM choices do not affect the result.
	boolean equivalent = ior.isEquivalent(sc.marshal());

	if ( ORBRas.isTrcLogging )
	{
		ORBRas.orbTrcLogger.exit(4100L,
			traceThis,"is_equivalent:1395", String.valueOf(equivalent));
	}
	return equivalent;
    }

    public final int hash(org.omg.CORBA.Object target,int maximum)
    {
   	// Hashes the IOR string, makes a negative hash positive, and reduces it modulo maximum+1; a
   	// negative maximum acts as 0. For a hash of -7 and maximum 4, the result is 7 % 5 = 2.
   	int hashIOR  = ior.stringify().hashCode();
    	int m	 = (maximum < 0) ? 0 : maximum;
	if (hashIOR < 0)
	{
		hashIOR = -hashIOR;
	}
	return hashIOR % (m+1);
    }

    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object target)
    {
	// No reference counting: the same object is returned.
	return target;    
    }

    public final void release(org.omg.CORBA.Object target)
    {
    }

    /**
     * Builds a DII request with no exception list or context list.
     */
    public final Request create_request(org.omg.CORBA.Object target,
                                   Context   	   ctx,
                                   String          operation,
                                   NVList          args,
                                   NamedValue      result)
    {
	return new RequestImpl(orb,
				target,
				ctx,
				operation,
				args,
				result,
				null,
				null);
    }

    public Request request(org.omg.CORBA.Object target,String operation)
    {
	if ( ORBRas.isTrcLogging )
	{
	    ORBRas.orbTrcLogger.entry(4100L,
		traceThis,"request:1486", (target == null) ? null : target.getClass(), operation);
	}

	// exceptions will have to be passed up through DII request ...

	if ( ORBRas.isTrcLogging )
	{
	    ORBRas.orbTrcLogger.exit(4100L,
		traceThis,"request:1492");
	}
	// A DII request with no context, arguments or result.
	return new RequestImpl(orb, target, null, operation, null, null, null, null);
    }

    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object target)
    {
	return orb;
    } 

    public final Request create_request(org.omg.CORBA.Object target,
                                   Context         ctx,
                                   String          operation,
                                   NVList          args,
                                   NamedValue      result,
                                   ExceptionList   exlist,
                                   ContextList     ctxtlist)
    {
	return new RequestImpl(orb,
				target,
				ctx,
				operation,
				args,
				result,
				exlist,
				ctxtlist);
    } 

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object target)
    {
	if ( ORBRas.isTrcLogging )
	{
	    ORBRas.orbTrcLogger.entry(4100L,
		traceThis,"get_interface_def:1550", (target == null) ? null : target.getClass());
	}

	// Sends _interface with no arguments. On RemarshalException the whole operation is repeated by
	// recursion, and the new createRequest picks up the request cached for this thread.
	ClientRequest request = createRequest(target, "_interface", false);
	try
	{
	    ClientResponse response = invoke(request);
	    if (response.isSystemException()) {
	        throw response.getSystemException();
	    }

	    if ( ORBRas.isTrcLogging )
	    {
		ORBRas.orbTrcLogger.exit(4100L, traceThis,"get_interface_def:1566");
	    }
	    return response.read_Object();
	}
	catch (RemarshalException rx)
	{
	    if ( ORBRas.isTrcLogging )
	    {
		ORBRas.orbTrcLogger.trace(8208L,
				 traceThis,"get_interface_def:1574", rx.toString());
	    }
	    return get_interface_def(target);
	}
    }

    protected final boolean is_a_byRepid(org.omg.CORBA.Object target,String typeId) 
    {
		ObjectImpl stub = (ObjectImpl) target;
		// target must be an ObjectImpl. The check needs no server call: it matches the IOR's type
		// id first, then each id the stub declares.
		String ids[] = stub._ids();

		// check the object's IOR's repository id
		if (typeId.equals(ior.getTypeId())) {
		    return true; 
		}

		// now check the repository id's of the candidate interfaces 
		for (int i=0; i<ids.length; i++) 
		{
		    if (typeId.equals(ids[i])) 
		    {
				return true; 
		    }
		}
		return false;
    }

    /**
     * The server is asked only when the local repository id check fails.
     */
    public boolean is_a(org.omg.CORBA.Object target,String typeId) 
    { 
            if ( ORBRas.isTrcLogging )
            {
                ORBRas.orbTrcLogger.entry(4100L,
                         traceThis,"is_a:1613", typeId, (target == null) ? null : target.getClass());
            }

			if (is_a_byRepid(target, typeId))
			{
				if ( ORBRas.isTrcLogging )
				{
					ORBRas.orbTrcLogger.exit(4100L,
							traceThis,"is_a:1623", "true");
				}
				return true; 
			}
            
			boolean retval = is_a_byServer(target,typeId);
			if ( ORBRas.isTrcLogging )
			{
				ORBRas.orbTrcLogger.exit(4100L,
					traceThis,"is_a:1631", String.valueOf(retval));
			}
            return retval;
    }
    
    /** 
     * Ask the server through _is_a, using cached answers where present.
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object target,String typeId)
    {
        // isACache is shared by all delegates and gives each repository id a fixed position. This
        // delegate's true and false arrays record which positions its own server has answered, so
        // an id answered by another server is still asked here.
        int index = isACache.indexOf(typeId);

        if(index >  -1){

            for(int i=0; i< numTrues; i++){
                if(index == isATrues[i]) {
                    if (ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(4112L, traceThis, "is_a_byServer:1653", "cached true");
                    return true;
                }
            }

            for(int i=0; i< numFalses; i++){
                 if(index == isAFalses[i]) {
                    if (ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(4112L, traceThis, "is_a_byServer:1663", "cached false");
                    return false;
                }
            }

        }

	// The reply carries one boolean; a system exception in it is thrown.
	ClientRequest _request = createRequest(target, "_is_a", false);
	_request.write_string(typeId);
	try
	{
		ClientResponse response = invoke(_request);
                if (response.isSystemException()) {
                    throw response.getSystemException();
                }
                boolean retVal = response.read_boolean();
                // The index found above is passed on, so an id already in the shared vector is not
                // appended again.
                addDestStringToCache(typeId, retVal, index);
		return retVal;
	}
	catch (RemarshalException rx)
	{
		if ( ORBRas.isTrcLogging )
		{
		    ORBRas.orbTrcLogger.trace(8208L,
					     traceThis,"is_a_byServer:1691", rx.toString());
		}
		// On remarshal the check restarts through is_a, repeating the local check first.
		return is_a(target, typeId);
	}
    }


    /**
     * A new id (index -1) is appended to the shared vector, and its position is taken under the
     * same lock, so another thread's append cannot fall in between.
     */
    private void addDestStringToCache(String typeId, boolean retVal, int i) {
	
        // An index of -1 means the id is new. It is appended, and its position becomes the index.
        // Both under the vector's lock, so that another thread's id is not appended in between.
        if(i==-1) {
            synchronized(isACache) {
                isACache.addElement(typeId);
                i= isACache.size() - 1;
            }
        }

	if(retVal) {
		  synchronized(syncObjectTrue) {
	          if(numTrues == isATrues.length){
			// Grows by half plus one when full: a full array of 10 becomes 16, with the old
			// entries copied.
			int []temp = new int[numTrues*3/2 +1];
			System.arraycopy(isATrues,0,temp,0,isATrues.length);
		         isATrues = temp;
			}
		        isATrues[numTrues++] = i;
		    } 
	} else {
                synchronized(syncObjectFalse) {
 
			if(numFalses == isAFalses.length){
	                        int []temp = new int[numFalses*3/2 +1];
        	                System.arraycopy(isAFalses,0,temp,0,isAFalses.length);
				isAFalses = temp;
			        }		
	                isAFalses[numFalses++] = i;
		    }
	}
    
    }

    /**
     * OBJECT_NOT_EXIST and OBJ_ADAPTER both mean the object does not exist, whether they come back
     * in the reply or are thrown by invoke. Any other system exception propagates.
     */
    public boolean non_existent(org.omg.CORBA.Object target)
    {
	if ( ORBRas.isTrcLogging )
	{
		ORBRas.orbTrcLogger.entry(4100L,
			traceThis,"non_existent:1750", (target == null) ? null : target.getClass());
	}

	try
	{
		ClientRequest request = createRequest(target, "_non_existent", false);
	    ClientResponse response = invoke(request);

	    if (response.isSystemException()) {
	    	// handle OBJECT_NOT_EXIST, OBJ_ADAPTER
	    	SystemException sx = response.getSystemException();
		if (sx instanceof OBJECT_NOT_EXIST)
		{
			if ( ORBRas.isTrcLogging )
				{
					ORBRas.orbTrcLogger.trace(8208L,
							traceThis,"non_existent:1766", sx.toString());
				}
	    		return true;
	    	} else if (sx instanceof OBJ_ADAPTER)
		{
			if ( ORBRas.isTrcLogging )
				{
					ORBRas.orbTrcLogger.trace(8208L,
							traceThis,"non_existent:1776", sx.toString());
				}
	    		return true;
	    	} else {
			ORBRas.orbTrcLogger.exception(4104L,
					traceThis,"non_existent:1784", sx);
	    		throw sx;
	    	}
	    }

	    boolean retval = response.read_boolean();
		if ( ORBRas.isTrcLogging )
		{
			ORBRas.orbTrcLogger.exit(4100L,
					traceThis,"non_existent:1794", String.valueOf(retval));
		}
	    return retval;
	}
	catch (RemarshalException rx)
	{
		if ( ORBRas.isTrcLogging )
		{
			ORBRas.orbTrcLogger.trace(8208L,
				traceThis,"non_existent:1803", rx.toString());
		}
		
		// On remarshal the query is repeated by recursion, which uses the request cached for this
		// thread.
		boolean retval = non_existent(target);
		if ( ORBRas.isTrcLogging )
		{
	    	ORBRas.orbTrcLogger.exit(4100L,
				traceThis,"non_existent:1810", String.valueOf(retval));
	    }
		return retval;
	}
	catch (SystemException e)
	{
		if (e instanceof OBJECT_NOT_EXIST)
		{
			if ( ORBRas.isTrcLogging )
				{
					ORBRas.orbTrcLogger.trace(8208L,
							traceThis,"non_existent:1821", e.toString());
				}
	    		return true;
	    	} else if (e instanceof OBJ_ADAPTER)
		{
			if ( ORBRas.isTrcLogging )
				{
					ORBRas.orbTrcLogger.trace(8208L,
							traceThis,"non_existent:1831", e.toString());
				}
	    		return true;
	    	} else {
			ORBRas.orbTrcLogger.exception(4104L,
					traceThis,"non_existent:1839", e);
	    		throw e;
	    	}
	}
    }

    public OutputStream request(org.omg.CORBA.Object target,String        operation,
                                         boolean       responseExpected)
    {
		if ( ORBRas.isTrcLogging )
		{
	    	ORBRas.orbTrcLogger.entry(4100L,
				traceThis,"request:1878", operation, (target == null) ? null : target.getClass());
		}

	// exceptions will have to be passed up through DII request ...

		if ( ORBRas.isTrcLogging )
		{
			ORBRas.orbTrcLogger.exit(4100L,
				traceThis,"request:1885");
		}
	return (OutputStream) createRequest(target, operation, !responseExpected);
    } 

    public boolean is_local(org.omg.CORBA.Object target)
    {
		if ( ORBRas.isTrcLogging )
		{
			ORBRas.orbTrcLogger.entry(4100L,
				traceThis,"is_local:1910", (target == null) ? null : target.getClass());
		}

		if ( ORBRas.isTrcLogging )
		{
	    	ORBRas.orbTrcLogger.exit(4100L,
				traceThis,"is_local:1917", "false");
		}
		// This delegate treats every reference as remote.
		return false;
    }    
    
    public boolean isClientCallback() {
	return false;
    }

    
    /**
     * Get the codebase for this client delegate.
     */
    public final String get_codebase(org.omg.CORBA.Object target) {
		if ( ORBRas.isTrcLogging )
		{
			ORBRas.orbTrcLogger.entry(4100L,
				traceThis,"get_codebase:1947", (target == null) ? null : target.getClass());
		}
		String toReturn = null;
		// The codebase comes from the initial IOR; with no IOR it is null.
		if (ior != null) {
			toReturn  = ior.getCodebase();
		}
		  
		if ( ORBRas.isTrcLogging )
		{
			ORBRas.orbTrcLogger.exit(4100L,
				traceThis,"get_codebase:1960", toReturn);
		}

		return toReturn;
    }

    /**
     * Return a string representation of this client delegate.
     */
    public final String toString()
    {
		// Returns null when no IOR is set, which is why tracing uses traceThis.
		if (ior != null) {
		    return ior.stringify();
		}
		return null;
    }

    /**
     * Invoke a LocateRequest for the given ior when one is needed.
     * @param ior The ior.
     * @return ior The located ior, or the given one.
     */
    private final synchronized IOR locate(ClientGIOP cgiop, IOR ior)
    {
		// isDirect is cleared first. If cgiop.locate throws, isDirect stays false and
		// needLocateRequest stays true, so the next attempt locates again. Being synchronized,
		// only one thread at a time runs the LocateRequest and clears the flag.
		if (needLocateRequest)
		{
			isDirect	= false;
			locatedIOR = cgiop.locate(ior, this);
			isDirect   = ior.isEquivalent(locatedIOR);
			needLocateRequest = false;
	    	return locatedIOR;
		}
	    	return ior;
    }

	/**
     * Create a request, retrying retryable failures up to the
     * configured retry count.
     * @param target The object implementation.
     * @param ior The current IOR.
     * @param operation The operation name.
     * @return ClientRequest the Request Message.
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object    target,
					      IOR                     ior,
					      String                  operation,
					      boolean               responseExpected,
					      Request               req2)
    {
	// Used when no WLM plugin is active.
	ClientGIOP cgiop = orb.getClientGIOP();
 	ClientRequest result = null;

		int retry = 0;
		// Up to requestRetriesCount+1 attempts. With a count of 2, attempts 0 and 1 may retry
		// after a retryable failure, and attempt 2 rethrows any failure. A non-retryable runtime
		// exception is rethrown at once.
		while (retry <= requestRetriesCount) {

			try {

			// After a locate, ior holds the located IOR for this attempt and the later ones.
			if (needLocateRequest) {
				ior = locate(cgiop, ior);
			}

			result = cgiop.createRequest(ior, operation, responseExpected,
						target, this, req2);
			return result;

			} catch (RuntimeException rte) {
				if ((retry < requestRetriesCount) && exceptionIsRetryable(rte)) {
					if (ORBRas.isTrcLogging)
					{
						ORBRas.orbTrcLogger.trace(8208L,
					        	traceThis,"_createRequest:2020", rte.toString());
					}
					//retry it (reset flag first)
					needLocateRequest = (!isDirect) &&  (orb.getLocateRequest()) ? true : false;
					// The pause between attempts is skipped when the configured delay is 0.
					if (requestRetriesDelay > 0)
					{
						if (ORBRas.isTrcLogging)
						{
							ORBRas.orbTrcLogger.trace(8208L,
							    traceThis,"_createRequest:2029","Sleeping: Delay(" + requestRetriesDelay + ")");
						}
						_CDSleep(requestRetriesDelay);
					}
				} else {
					if (ORBRas.isTrcLogging)
					{
					    ORBRas.orbTrcLogger.exception(4104L,
							traceThis,"_createRequest:2041", rte);
					}
					throw rte;
				}
			} // End catch RuntimeException
			retry++;
		} // End While
		// should never get here...

		INTERNAL i = new INTERNAL("Reached unreachable code: requestRetriesCount=" +
				requestRetriesCount);
		ORBRas.orbTrcLogger.exception(4104L,
				traceThis,"_createRequest:2054", i);
		throw i;
    }

	/**
     * Create a request, using the WLM plugin to choose targets and
     * to handle failures.
     * @param target The object implementation.
     * @param ior The current IOR.
     * @param operation The operation name.
     * @return ClientRequest the Request Message.
     */
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object    target,
					      IOR                     ior,
					      String                  operation,
					      boolean                 responseExpected,
					      Request                 req2,
					      boolean                 retrying)
    {	
	if (Trc.enabled() ) {

	    Trc.begin2("operation=", operation,
		       "targetIOR=", ior.stringify(),
		       CLASS, "_createRequest_WLM:2066");
	}

	SystemException e = null;
	ClientRequest result = null;
	ClientGIOP cgiop = orb.getClientGIOP();
	// Used when the WLM plugin is active; the loop below moves between the REQUEST,
	// HANDLE_EXCEPTION and END states.
	int state = REQUEST;
        
	// On a first attempt the plugin picks the target, starting from piCurrent's IOR or, if none,
	// from the located IOR, and its choice is stored in piCurrent. On a retry piCurrent's IOR is
	// used as it is. In both cases a null falls back to the ior argument.
	IOR iortn = (IOR)(piCurrent.getIOR(this));

	/*
	 * Obtain target IOR from WLM plugin, if required.
	 */
	if ( !retrying ) 
	{
		if ( iortn != null)
        {
            iortn = WLMClient.getNextTarget(this, iortn);
        }
    	else
    	{
            iortn = WLMClient.getNextTarget(this, locatedIOR);
		 }

		piCurrent.setIOR(this,iortn);
	}

    if ( iortn == null )
	{
		iortn = ior;
	}

		// REQUEST builds the request. A SystemException moves to HANDLE_EXCEPTION, where the
		// plugin returns another IOR to try, located again if LocateRequest applies, or null to
		// stop. If the plugin itself throws, iortn is still null, so the loop ends.
		while (state != END)
		{
	       	int oldState  = state;
	       	IOR oldIORtn = iortn;
    		try 		
    		{
			switch (oldState)
			{
				case REQUEST :
		    		result = cgiop.createRequest(iortn, operation, responseExpected,
							target, this, req2);
		    		state = END;
					e = null;  // null out exception since success at this point 
		    		break;
	
				case HANDLE_EXCEPTION :
					iortn = null;
		    		iortn = WLMClient.handleRemoteException(this,oldIORtn,e);
		    		if ( iortn == null )
		    		{
		        		state = END;
		    		}
		    		else 
		    		{
		    			// locate the new target if needed
		    			needLocateRequest = (!isDirect) &&  (orb.getLocateRequest()) ? true : false;
		        		if ( needLocateRequest )
						{
			    			locatedIOR = locate(cgiop, iortn);
						    iortn = locatedIOR;
						}
		        		// update CurrentImpl with good IOR
		        		piCurrent.setIOR(this,iortn);
		        		state = REQUEST;
		    		}
		    		break;
			}
		}
		catch ( SystemException sx )
		{
			state = HANDLE_EXCEPTION;
			e = sx;
			if( oldState == HANDLE_EXCEPTION  &&
			    iortn == null )
			{
			    state = END;
			}
		}
	}
	// With no request built, the last system exception recorded is thrown, including when the
	// plugin stopped by returning null.
	if (result == null && e != null)
	{
	    // We have an exception to throw
            throw e;
	}

    	Trc.complete("operation=", operation, CLASS,
		     "_createRequest_WLM:2138");

	return result;
    }

    /**
     * An interrupt is traced and the sleep ends early; the retry then proceeds.
     */
    private  void _CDSleep(int delay)
    {
        try
        {
           Thread.sleep(delay);
        }
        catch ( InterruptedException e2 )
        {
           if (ORBRas.isTrcLogging )
           {
             ORBRas.orbTrcLogger.trace(8208L, traceThis,"_CDSleep:2158",
							  "Interrupted Sleep",e2.toString());
           }
        }
    }

    /**
     * Retryable only when the operation did not run on the server (COMPLETED_NO) and the failure
     * is COMM_FAILURE, TRANSIENT or NO_RESOURCES. A TRANSIENT completed MAYBE, for example, is not
     * retried.
     */
    private static boolean exceptionIsRetryable(RuntimeException rte) {
	return (rte instanceof SystemException) &&
		(((SystemException)rte).completed == CompletionStatus.COMPLETED_NO) &&
		((rte instanceof COMM_FAILURE) ||
		 (rte instanceof TRANSIENT) ||
		 (rte instanceof NO_RESOURCES));
    }

}

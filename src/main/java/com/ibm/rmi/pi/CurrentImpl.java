package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The PI current: per thread, the IOR that the WLM plug-in routes each
 * delegate to.
 */
public class CurrentImpl {
    /** @return the IOR, or null */
    public Object getIOR(final ClientSubcontract delegate) { throw new NO_IMPLEMENT(); }

    public void setIOR(final ClientSubcontract delegate, final IOR ior) { throw new NO_IMPLEMENT(); }
}

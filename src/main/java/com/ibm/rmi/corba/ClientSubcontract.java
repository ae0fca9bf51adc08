package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/**
 * Base of the client-side delegates.
 */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {
    /**
     * @return the IOR of the object reference
     */
    public abstract IOR marshal();
}

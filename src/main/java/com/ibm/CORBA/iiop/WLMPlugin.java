/*
 * Routes a client delegate among targets. It is initialised with an IOR, picks the next target,
 * may pick a new IOR after a system exception, and is told when an invocation ends.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * Workload management plug-in: routes a delegate among cluster members.
 */
public interface WLMPlugin {
    IOR getNextTarget(ClientSubcontract delegate, IOR ior);

    IOR handleRemoteException(ClientSubcontract delegate, IOR ior, SystemException e);

    boolean initialize(ClientSubcontract delegate, IOR ior);

    void postInvoke(ClientSubcontract delegate, IOR ior);
}

package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The partner's CodeBase as a remote reference.
 */
public class FVDCodeBaseDelegate extends ObjectImpl implements CodeBase {
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(final ORB orb, final IOR ior) { throw new NO_IMPLEMENT(); }

    @Override
    public String[] _ids() { throw new NO_IMPLEMENT(); }
}

/*
 * Wraps the partner's CodeBase IOR in a stub. The factory builds a ClientDelegate from the IOR,
 * gives it the ORB and installs it as this object's delegate, so invocations through ObjectImpl go
 * to the remote CodeBase. The only type id reported is the one in the IOR.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The partner's CodeBase as a remote reference.
 */
public class FVDCodeBaseDelegate extends ObjectImpl implements CodeBase {
    private final String[] ids;

    private FVDCodeBaseDelegate(final String typeId) {
        ids = new String[] {typeId};
    }

    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(final ORB orb, final IOR ior) {
        final ClientDelegate delegate = new ClientDelegate();
        delegate.unmarshal(ior);
        delegate.setOrb((com.ibm.CORBA.iiop.ORB) orb);
        final FVDCodeBaseDelegate codeBase = new FVDCodeBaseDelegate(ior.getTypeId());
        codeBase._set_delegate(delegate);
        return codeBase;
    }

    @Override
    public String[] _ids() {
        return ids;
    }
}

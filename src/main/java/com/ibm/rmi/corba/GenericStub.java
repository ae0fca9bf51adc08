package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stub for a reference that the ORB makes from an IOR; its only id is the
 * IOR's type id.
 */
public class GenericStub extends ObjectImpl {
    public GenericStub(final ClientDelegate delegate) { throw new NO_IMPLEMENT(); }

    @Override
    public String[] _ids() { throw new NO_IMPLEMENT(); }
}

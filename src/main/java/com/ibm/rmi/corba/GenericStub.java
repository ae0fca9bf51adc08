/*
 * Wraps a ClientDelegate in a stub whose only repository id is the type id found in the delegate's
 * marshalled IOR.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stub for a reference that the ORB makes from an IOR; its only id is the
 * IOR's type id.
 */
public class GenericStub extends ObjectImpl {
    public GenericStub(final ClientDelegate delegate) {
        _set_delegate(delegate);
    }

    @Override
    public String[] _ids() {
        // The IOR is fetched from the delegate on each call, so the id follows whatever marshal
        // currently returns.
        return new String[] { ((ClientDelegate) _get_delegate()).marshal().getTypeId() };
    }
}

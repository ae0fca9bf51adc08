package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The object key octets of a profile or request, compared by content.
 */
public class ObjectKey {
    public ObjectKey(final byte[] bytes) { throw new NO_IMPLEMENT(); }

    public byte[] getBytes() { throw new NO_IMPLEMENT(); }

    @Override
    public boolean equals(final Object o) { throw new NO_IMPLEMENT(); }

    @Override
    public int hashCode() { throw new NO_IMPLEMENT(); }
}

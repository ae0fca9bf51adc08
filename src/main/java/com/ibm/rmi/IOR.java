package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.OutputStream;

/**
 * Interoperable object reference: a type id and its tagged profiles, of which
 * this ORB uses the IIOP one.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    public IOR(final com.ibm.rmi.iiop.ORB orb) { throw new NO_IMPLEMENT(); }

    /** An IOR with one IIOP profile. */
    public IOR(final com.ibm.rmi.iiop.ORB orb, final String typeId, final Profile profile) { throw new NO_IMPLEMENT(); }

    /** Parses "IOR:" followed by the hex of the encapsulated IOR; BAD_PARAM otherwise. */
    public static IOR destringify(final com.ibm.rmi.iiop.ORB orb, final String s) { throw new NO_IMPLEMENT(); }

    /** Reads the IOR from a stream (CDRReader is an org.omg InputStream). Returns this. */
    public IOR read(final CDRReader in) { throw new NO_IMPLEMENT(); }

    @Override
    public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }

    /** True for the nil reference (empty type id, no profiles). */
    public boolean isNil() { throw new NO_IMPLEMENT(); }

    public com.ibm.rmi.iiop.ORB getORB() { throw new NO_IMPLEMENT(); }

    public ObjectKey getObjectKey() { throw new NO_IMPLEMENT(); }

    /** The IIOP profile as this ORB's Profile class (null if none). */
    public Profile getIIOPProfile() { throw new NO_IMPLEMENT(); }

    @Override
    public Object getCodeSetComponentInfo() { throw new NO_IMPLEMENT(); }

    @Override
    public String getCodebase() { throw new NO_IMPLEMENT(); }

    @Override
    public short getPartnerExtended() { throw new NO_IMPLEMENT(); }

    @Override
    public com.ibm.CORBA.iiop.Profile getProfile() { throw new NO_IMPLEMENT(); }

    @Override
    public String getTypeId() { throw new NO_IMPLEMENT(); }

    /** True when the object key is "INIT". */
    @Override
    public boolean isBootstrap() { throw new NO_IMPLEMENT(); }

    /** Same IIOP profiles: host, port and key. */
    @Override
    public boolean isEquivalent(final com.ibm.CORBA.iiop.IOR other) { throw new NO_IMPLEMENT(); }

    @Override
    public String stringify() { throw new NO_IMPLEMENT(); }
}

package com.ibm.rmi;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.OutputStream;

/**
 * The IIOP profile (TAG_INTERNET_IOP) of an IOR.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile {
    public Profile(final byte major, final byte minor, final String host, final int port, final ObjectKey key, final CodeSetComponentInfo codeSets,
            final String codebase, final short partnerExtended, final int partnerVersion) { throw new NO_IMPLEMENT(); }

    /** Reads the profile body (an encapsulation, without the tag). */
    public static Profile read(final com.ibm.rmi.iiop.ORB orb, final byte[] profileData) { throw new NO_IMPLEMENT(); }

    /** Writes the tagged profile: the tag 0 and the encapsulated body. */
    public void write(final OutputStream out) { throw new NO_IMPLEMENT(); }

    public byte getGIOPMajor() { throw new NO_IMPLEMENT(); }

    public byte getGIOPMinor() { throw new NO_IMPLEMENT(); }

    public String getHost() { throw new NO_IMPLEMENT(); }

    public int getPort() { throw new NO_IMPLEMENT(); }

    public ObjectKey getObjectKey() { throw new NO_IMPLEMENT(); }

    public CodeSetComponentInfo getCodeSetComponentInfo() { throw new NO_IMPLEMENT(); }

    public String getCodebase() { throw new NO_IMPLEMENT(); }

    /** -1 when the profile carries no partner version component. */
    public short getPartnerExtended() { throw new NO_IMPLEMENT(); }

    /** Packed major/minor, 0 when unknown. */
    public int getPartnerVersion() { throw new NO_IMPLEMENT(); }

    public boolean isEquivalent(final Profile other) { throw new NO_IMPLEMENT(); }

    /** Attaches a connection that ClientGIOP then uses for this profile (null detaches). */
    public void setConnection(final Connection connection) { throw new NO_IMPLEMENT(); }

    public Connection getConnection() { throw new NO_IMPLEMENT(); }
}

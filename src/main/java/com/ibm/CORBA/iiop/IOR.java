/*
 * Declares the view of an object reference that the ORB uses: its type id, profile, code base and
 * partner data, an equivalence test, and its string and stream forms.
 */
package com.ibm.CORBA.iiop;

/**
 * Interoperable object reference.
 */
public interface IOR {
    /**
     * @return the com.ibm.rmi.CodeSetComponentInfo of the IIOP profile, or null
     */
    Object getCodeSetComponentInfo();

    String getCodebase();

    short getPartnerExtended();

    Profile getProfile();

    String getTypeId();

    boolean isBootstrap();

    boolean isEquivalent(IOR other);

    String stringify();

    void write(org.omg.CORBA.portable.OutputStream out);
}

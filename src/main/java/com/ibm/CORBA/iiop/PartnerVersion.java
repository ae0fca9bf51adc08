/*
 * Reports the partner ORB's extended, major and minor version numbers.
 */
package com.ibm.CORBA.iiop;

/**
 * Version of the ORB at the other end of a connection.
 */
public interface PartnerVersion {
    short getPartnerExtended();

    short getPartnerMajor();

    short getPartnerMinor();
}

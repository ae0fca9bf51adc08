/*
 * Exposes a partner's code set info and version numbers known before connecting.
 */
package com.ibm.CORBA.iiop;

/**
 * What the channel framework knows of a partner before a connection is used.
 */
public interface GIOPConnectionProfile {
    CodeSetComponentInfo getCodeSetComponentInfo();

    short getPartnerExtended();

    int getPartnerVersion();
}

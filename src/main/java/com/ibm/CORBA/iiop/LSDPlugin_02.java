/*
 * Extends the location lookup with an overload taking the key as an ObjectKey instead of raw
 * bytes.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.ObjectKey;

/**
 * Location service daemon plug-in that takes the object key as an ObjectKey.
 */
public interface LSDPlugin_02 extends LSDPlugin {
    IOR getDirectIOR(ObjectKey objectKey, String remoteHost, int remotePort);
}

/*
 * Declares a lookup turning an object key and a remote host and port into a direct IOR.
 */
package com.ibm.CORBA.iiop;

/**
 * Location service daemon plug-in: maps object keys to direct IORs.
 */
public interface LSDPlugin {
    IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort);
}

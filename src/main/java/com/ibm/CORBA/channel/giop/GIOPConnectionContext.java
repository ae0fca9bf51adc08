/*
 * Gives the ORB one GIOP connection's negotiated partner data and its reader and writer objects.
 * It also lets the ORB mark a request id as finished.
 */
package com.ibm.CORBA.channel.giop;

/**
 * A GIOP connection as the channel framework hands it to the ORB.
 */
public interface GIOPConnectionContext {
    void finishRequest(int requestId);

    GIOPConnectionInfo getGIOPConnectionInfo();

    /**
     * @return the com.ibm.rmi.channel.giop.MessageReader of the connection
     */
    Object getReadInterface();

    /**
     * @return the com.ibm.rmi.channel.giop.MessageWriter of the connection
     */
    Object getWriteInterface();
}

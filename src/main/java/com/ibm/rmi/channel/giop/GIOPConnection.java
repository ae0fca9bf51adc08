/*
 * Declares only a busy check for channel-framework GIOP connections.
 */
package com.ibm.rmi.channel.giop;

/**
 * A channel-framework GIOP connection.
 */
public interface GIOPConnection {
    boolean isBusy();
}

package com.ibm.rmi.channel.giop;

/**
 * Client link of a channel-framework connection.
 */
public interface GIOPClientLink {
}

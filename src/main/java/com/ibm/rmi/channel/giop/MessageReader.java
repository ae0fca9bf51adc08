package com.ibm.rmi.channel.giop;

/**
 * Reads GIOP messages from a channel-framework connection.
 */
public abstract class MessageReader extends java.io.InputStream {
}

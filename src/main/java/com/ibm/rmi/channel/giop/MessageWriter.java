package com.ibm.rmi.channel.giop;

/**
 * Writes GIOP messages to a channel-framework connection.
 */
public abstract class MessageWriter extends java.io.OutputStream {
}

/*
 * Lets createMessage build a type 6 message, which carries no request id and no body.
 */
package com.ibm.rmi.iiop;

/**
 * GIOP MessageError: a header with no body.
 */
public class MessageErrorMessage extends Message {
    public MessageErrorMessage(final byte major, final byte minor) {
        super(major, minor);
        setType(6);
    }
}

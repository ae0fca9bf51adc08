/*
 * Lets callers learn whether a reply asked for a different target addressing mode, and which one.
 */
package com.ibm.rmi.iiop;

/**
 * NEEDS_ADDRESSING_MODE details of a reply.
 */
public interface ClientResponseReader {
    short getAddressingDisposition();

    boolean isNeedsAddressingMode();
}

/*
 * Has no fields of its own; because it is unchecked, it can leave any read call without a throws
 * clause.
 */
package com.ibm.rmi.iiop;

/**
 * Thrown to the reader of a request whose CancelRequest arrived while its
 * fragments were still coming.
 */
public class CancelRequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}

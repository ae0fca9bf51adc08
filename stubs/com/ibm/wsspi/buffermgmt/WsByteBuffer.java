// Stand-in for the host application server's buffer manager: a buffer that wraps a byte array.
package com.ibm.wsspi.buffermgmt;

/**
 * A pooled byte buffer (stand-in: wraps one byte array).
 */
public interface WsByteBuffer {
    /** The wrapped bytes, or null once released. */
    byte[] array();

    void release();
}

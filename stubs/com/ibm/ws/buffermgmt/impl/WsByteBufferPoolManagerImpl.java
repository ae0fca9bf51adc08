// Stand-in for the host application server's buffer pool manager: wraps byte arrays, pools nothing.
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * The buffer pool manager (stand-in).
 */
public class WsByteBufferPoolManagerImpl {
    private static final WsByteBufferPoolManagerImpl REF = new WsByteBufferPoolManagerImpl();

    public static WsByteBufferPoolManagerImpl getRef() {
        return REF;
    }

    public WsByteBuffer wrap(final byte[] data) {
        return new WsByteBuffer() {
            private byte[] bytes = data;

            @Override
            public byte[] array() {
                return bytes;
            }

            @Override
            public void release() {
                bytes = null;
            }
        };
    }
}

// Stand-in for the host application server's buffer manager: joins and releases buffer arrays.
package com.ibm.wsspi.buffermgmt;

import java.io.ByteArrayOutputStream;

/**
 * Helpers over arrays of buffers (stand-in).
 */
public class WsByteBufferUtils {
    /** The bytes of all buffers, joined; null for a null array. */
    public static byte[] asByteArray(final WsByteBuffer[] buffers) {
        if (buffers == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final WsByteBuffer b : buffers) {
            final byte[] a = b.array();
            out.write(a, 0, a.length);
        }
        return out.toByteArray();
    }

    public static void releaseBufferArray(final WsByteBuffer[] buffers) {
        for (final WsByteBuffer b : buffers) {
            b.release();
        }
    }
}

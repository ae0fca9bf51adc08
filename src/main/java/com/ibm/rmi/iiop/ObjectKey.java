/*
 * Wraps object key octets so that keys compare and hash by their content and can serve as map
 * keys, and prints them in an escaped, readable form.
 */
package com.ibm.rmi.iiop;

import java.util.Arrays;

/**
 * The object key octets of a profile or request, compared by content.
 */
public class ObjectKey {
    private final byte[] bytes;

    public ObjectKey(final byte[] bytes) {
        // The array is held, not copied, so changing it later changes equals and hashCode.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** Printable octets as they are, others as %xx. */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            // Octets 0x41, 0x25, 0x0a print as A%25%0a; the percent sign is escaped too, so the
            // output reads back without ambiguity.
            sb.append(b >= 0x20 && b < 0x7f && b != '%' ? String.valueOf((char) b) : String.format("%%%02x", b & 0xff));
        }
        return sb.toString();
    }
}

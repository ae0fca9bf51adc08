/*
 * Caches one GIOPVersion per major/minor pair and answers from it whether the version is 1.2 or
 * later.
 */
package com.ibm.rmi.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A GIOP version and the features that depend on it.
 */
public class GIOPVersion {
    private static final ConcurrentHashMap<Integer, GIOPVersion> VERSIONS = new ConcurrentHashMap<>();

    private final boolean from12;

    private GIOPVersion(final byte major, final byte minor) {
        from12 = major > 1 || (major == 1 && minor >= 2);
    }

    public static GIOPVersion getGIOPVersion(final byte major, final byte minor) {
        // The key packs both bytes, so 1.2 becomes 0x0102 and equal pairs share one instance.
        return VERSIONS.computeIfAbsent((major << 8) | (minor & 0xff), k -> new GIOPVersion(major, minor));
    }

    /**
     * True from GIOP 1.2 on.
     */
    public boolean advertiseCustomMarshalStreamFormatVersion() {
        return from12;
    }
}

/*
 * Static helpers that pack a partner's major and minor into one int and compare partner versions
 * against fixed thresholds.
 */
package com.ibm.rmi.util;

/**
 * Partner ORB versions: packing, this ORB's own version, and the version
 * thresholds that decide how a partner is treated. A partner that sent no
 * version (-1) is foreign: it passes no threshold.
 */
public class PartnerVersionUtil {
    /** This ORB's major, minor and extended version (sent in context 1229081874). */
    public static final short THIS_MAJOR = 0x1400;
    public static final short THIS_MINOR = 0x0001;
    public static final short THIS_EXTENDED = 0x0001;

    /** Partners below this major need old repository ids. */
    public static final short OLD_REPID_MAJOR = 0x1200;
    /** Partners from this major on cache request contexts. */
    public static final short CACHED_CONTEXTS_MAJOR = 0x1200;
    /** Partners from this extended version on send the complete header in the first fragment. */
    public static final short COMPLETE_HEADER_EXTENDED = 0x0001;
    /** Partners from this extended version on reuse the connection for callbacks. */
    public static final short SAME_CONNECTION_EXTENDED = 0x0001;

    public static int pack(final short major, final short minor) {
        // Minor is masked so a negative value cannot spill into the major bits: pack(0x1400,
        // 0x0001) is 0x14000001, and unpackMajor and unpackMinor return 0x1400 and 0x0001.
        return (major << 16) | (minor & 0xffff);
    }

    public static short unpackMajor(final int packed) {
        return (short) (packed >> 16);
    }

    public static short unpackMinor(final int packed) {
        return (short) packed;
    }

    /** The version of the oldest release. */
    public static short getORB11() {
        // This is below OLD_REPID_MAJOR, so useOldRepID is true for it.
        return 0x1100;
    }

    public static boolean hasCompleteHeaderInFirstFragment(final short extended) {
        // Extended 0 or -1 gives false; 1 and above give true.
        return extended >= COMPLETE_HEADER_EXTENDED;
    }

    public static boolean requestContextsAreCached(final short major, final short minor, final short extended) {
        // Only the major decides: 0x1100 gives false, 0x1400 gives true.
        return major != -1 && major >= CACHED_CONTEXTS_MAJOR;
    }

    public static boolean useOldRepID(final short major, final short minor) {
        // -1 is excluded first because it is below the threshold and would otherwise count as old.
        return major != -1 && major < OLD_REPID_MAJOR;
    }

    public static boolean useSameConnectionForCallbacks(final short extended) {
        return extended >= SAME_CONNECTION_EXTENDED;
    }
}

package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Partner ORB versions: packing, this ORB's own version, and the version
 * thresholds that decide how a partner is treated.
 */
public class PartnerVersionUtil {
    /** This ORB's major, minor and extended version (sent in context 1229081874). */
    public static final short THIS_MAJOR = 0;
    public static final short THIS_MINOR = 0;
    public static final short THIS_EXTENDED = 0;

    public static int pack(final short major, final short minor) { throw new NO_IMPLEMENT(); }

    public static short unpackMajor(final int packed) { throw new NO_IMPLEMENT(); }

    public static short unpackMinor(final int packed) { throw new NO_IMPLEMENT(); }

    /** The version of the oldest release. */
    public static short getORB11() { throw new NO_IMPLEMENT(); }

    public static boolean hasCompleteHeaderInFirstFragment(final short extended) { throw new NO_IMPLEMENT(); }

    public static boolean requestContextsAreCached(final short major, final short minor, final short extended) { throw new NO_IMPLEMENT(); }

    public static boolean useOldRepID(final short major, final short minor) { throw new NO_IMPLEMENT(); }

    public static boolean useSameConnectionForCallbacks(final short extended) { throw new NO_IMPLEMENT(); }
}

package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A GIOP version and the features that depend on it.
 */
public class GIOPVersion {
    public static GIOPVersion getGIOPVersion(final byte major, final byte minor) { throw new NO_IMPLEMENT(); }

    /**
     * True from GIOP 1.2 on.
     */
    public boolean advertiseCustomMarshalStreamFormatVersion() { throw new NO_IMPLEMENT(); }
}

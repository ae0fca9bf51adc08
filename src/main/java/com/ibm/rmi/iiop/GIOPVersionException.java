/*
 * Checked exception whose message is the rejected version text; callers must declare or catch it.
 */
package com.ibm.rmi.iiop;

/**
 * A message whose GIOP version this ORB does not accept.
 */
public class GIOPVersionException extends Exception {
    private static final long serialVersionUID = 1L;

    public GIOPVersionException(final String version) {
        super(version);
    }
}

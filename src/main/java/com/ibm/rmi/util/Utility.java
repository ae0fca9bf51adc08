package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Marshalling helpers shared by the GIOP messages.
 */
public class Utility {
    /**
     * Writes repository id IDL:omg.org/CORBA/NAME:1.0, minor, completion.
     */
    public static void writeSystemException(final SystemException ex, final OutputStream out) { throw new NO_IMPLEMENT(); }

    /**
     * Reads what writeSystemException wrote and makes the same exception class.
     */
    public static SystemException readSystemException(final InputStream in) { throw new NO_IMPLEMENT(); }
}

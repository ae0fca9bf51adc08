/*
 * Writes a CORBA system exception as repository id, minor code and completion status, and reads
 * that form back into an exception object by reflection.
 */
package com.ibm.rmi.util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Marshalling helpers shared by the GIOP messages.
 */
public class Utility {
    private static final String PREFIX = "IDL:omg.org/CORBA/";

    /**
     * Writes repository id IDL:omg.org/CORBA/NAME:1.0, minor, completion.
     */
    public static void writeSystemException(final SystemException ex, final OutputStream out) {
        // Uses the simple name of the runtime class, so the id names whatever class was thrown.
        out.write_string(PREFIX + ex.getClass().getSimpleName() + ":1.0");
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }

    /**
     * Reads what writeSystemException wrote and makes the same exception class.
     */
    public static SystemException readSystemException(final InputStream in) {
        final String id = in.read_string();
        final int minor = in.read_ulong();
        final CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        try {
            // Takes the text between the prefix and the last colon:
            // IDL:omg.org/CORBA/BAD_PARAM:1.0 gives BAD_PARAM.
            final String name = id.substring(PREFIX.length(), id.lastIndexOf(':'));
            // An unknown name, an id too short to cut, a class that is not a SystemException, or
            // one without a (String, int, CompletionStatus) constructor all end in UNKNOWN with
            // the same minor and completion.
            return (SystemException) Class.forName("org.omg.CORBA." + name).getConstructor(String.class, int.class, CompletionStatus.class).newInstance("", minor, completed);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new UNKNOWN("", minor, completed);
        }
    }
}

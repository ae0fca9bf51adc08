/*
 * Pairs a name, an Any and an argument-direction flag as one immutable entry in an argument list
 * or as a request's result.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Any;

/**
 * A named argument or result with its ARG_IN/ARG_INOUT/ARG_OUT flags.
 */
public class NamedValueImpl extends org.omg.CORBA.NamedValue {
    private final String name;
    private final Any value;
    private final int flags;

    public NamedValueImpl(final String name, final Any value, final int flags) {
        this.name = name;
        // The Any is shared, not copied, so callers fill or read the argument through value().
        this.value = value;
        this.flags = flags;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Any value() {
        return value;
    }

    @Override
    public int flags() {
        return flags;
    }
}

/*
 * Holds the NamedValues of a dynamic request's arguments in insertion order. Every add path ends
 * in add_value, and at gives all the DII lists one bounds check.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NamedValue;

/**
 * An argument list; its item/remove helper serves the other DII lists too.
 */
public class NVListImpl extends org.omg.CORBA.NVList {
    private final List<NamedValue> list = new ArrayList<>();

    /** @return the element at i, removed from the list if remove is set */
    static <T> T at(final List<T> l, final int i, final boolean remove) throws Bounds {
        // Any index outside 0..size-1 throws Bounds; for a list of 3 entries, 3 and -1 both fail.
        if (i < 0 || i >= l.size()) {
            throw new Bounds();
        }
        // When removing, the returned element is discarded by the remove callers and later
        // elements move down one index.
        return remove ? l.remove(i) : l.get(i);
    }

    @Override
    public int count() {
        return list.size();
    }

    @Override
    public NamedValue add(final int flags) {
        // An unnamed argument gets the empty name.
        return add_item("", flags);
    }

    @Override
    public NamedValue add_item(final String name, final int flags) {
        // The new AnyImpl starts as tk_null, and the caller fills it through the returned
        // NamedValue's value().
        return add_value(name, new AnyImpl(), flags);
    }

    @Override
    public NamedValue item(final int i) throws Bounds {
        return at(list, i, false);
    }

    @Override
    public void remove(final int i) throws Bounds {
        at(list, i, true);
    }

    @Override
    public NamedValue add_value(final String name, final Any value, final int flags) {
        final NamedValue nv = new NamedValueImpl(name, value, flags);
        list.add(nv);
        return nv;
    }
}

/*
 * Keeps the context property names a request carries, in insertion order. Bounds checking and
 * removal are shared with the other DII lists through NVListImpl.at.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;

/**
 * The context property names a request sends.
 */
public class ContextListImpl extends org.omg.CORBA.ContextList {
    private final List<String> list = new ArrayList<>();

    @Override
    public int count() {
        return list.size();
    }

    @Override
    public void add(final String name) {
        list.add(name);
    }

    @Override
    public String item(final int i) throws Bounds {
        return NVListImpl.at(list, i, false);
    }

    @Override
    public void remove(final int i) throws Bounds {
        // Removing shifts every later name down by one index.
        NVListImpl.at(list, i, true);
    }
}

/*
 * Keeps, in insertion order, the TypeCodes of the user exceptions a dynamic request declares, with
 * Bounds checks shared through NVListImpl.at.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.TypeCode;

/**
 * The type codes of the user exceptions a request may raise.
 */
public class ExceptionListImpl extends org.omg.CORBA.ExceptionList {
    private final List<TypeCode> list = new ArrayList<>();

    @Override
    public int count() {
        return list.size();
    }

    @Override
    public void add(final TypeCode tc) {
        list.add(tc);
    }

    @Override
    public TypeCode item(final int i) throws Bounds {
        return NVListImpl.at(list, i, false);
    }

    @Override
    public void remove(final int i) throws Bounds {
        // Removing shifts later entries down by one index.
        NVListImpl.at(list, i, true);
    }
}

/*
 * Represents a CORBA TypeCode that carries nothing but its kind. Two instances compare equal and
 * equivalent whenever their kinds have the same integer value, and the compact form is the
 * instance itself. Every accessor meant for named, structured, bounded or fixed kinds throws
 * BadKind, so kind() is the only thing a caller can read.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;

/**
 * A TypeCode of a primitive kind or an unbounded string.
 */
public class TypeCodeImpl extends org.omg.CORBA.TypeCode {
    /**
     * Set once by the constructor; all comparison rests on its value() alone.
     */
    private final TCKind kind;

    public TypeCodeImpl(final TCKind kind) {
        this.kind = kind;
    }

    @Override
    public TCKind kind() {
        return kind;
    }

    @Override
    public boolean equal(final org.omg.CORBA.TypeCode tc) {
        // Only the kinds are compared, so any TypeCode of the same kind matches, including one of
        // another class; a null argument throws NullPointerException.
        return tc.kind().value() == kind.value();
    }

    @Override
    public boolean equivalent(final org.omg.CORBA.TypeCode tc) {
        // With no names or members, there is nothing for equivalence to ignore, so it is the same
        // test as equal.
        return equal(tc);
    }

    @Override
    public org.omg.CORBA.TypeCode get_compact_typecode() {
        return this;
    }

    @Override
    public String id() throws BadKind {
        // The kinds held here have no repository id, and the same BadKind answers every accessor
        // below.
        throw new BadKind();
    }

    @Override
    public String name() throws BadKind {
        throw new BadKind();
    }

    @Override
    public int member_count() throws BadKind {
        throw new BadKind();
    }

    @Override
    public String member_name(final int i) throws BadKind {
        throw new BadKind();
    }

    @Override
    public org.omg.CORBA.TypeCode member_type(final int i) throws BadKind {
        throw new BadKind();
    }

    @Override
    public org.omg.CORBA.Any member_label(final int i) throws BadKind {
        throw new BadKind();
    }

    @Override
    public org.omg.CORBA.TypeCode discriminator_type() throws BadKind {
        throw new BadKind();
    }

    @Override
    public int default_index() throws BadKind {
        throw new BadKind();
    }

    @Override
    public int length() throws BadKind {
        throw new BadKind();
    }

    @Override
    public org.omg.CORBA.TypeCode content_type() throws BadKind {
        throw new BadKind();
    }

    @Override
    public short fixed_digits() throws BadKind {
        throw new BadKind();
    }

    @Override
    public short fixed_scale() throws BadKind {
        throw new BadKind();
    }

    @Override
    public short member_visibility(final int i) throws BadKind {
        throw new BadKind();
    }

    @Override
    public short type_modifier() throws BadKind {
        throw new BadKind();
    }

    @Override
    public org.omg.CORBA.TypeCode concrete_base_type() throws BadKind {
        throw new BadKind();
    }
}

/*
 * Holds one value of a primitive CORBA kind or a string together with its TypeCode, for the
 * dynamic invocation lists. Each insert_ method replaces both the type and the boxed value, and
 * each extract_ method checks that the current kind matches before unboxing. read_value and
 * write_value move the value to and from a CDR stream using the same kind-to-box mapping, so a
 * value read can be written back unchanged. Composite kinds, objects, values, nested Anys and type
 * codes are rejected with NO_IMPLEMENT or BAD_TYPECODE.
 */
package com.ibm.rmi.corba;

import java.io.Serializable;
import java.util.Objects;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An Any holding a value of a primitive kind or a string.
 */
public class AnyImpl extends org.omg.CORBA.Any {
    /**
     * An Any starts as tk_null with no value, which write_value accepts and writes nothing for.
     */
    private org.omg.CORBA.TypeCode type = new TypeCodeImpl(TCKind.tk_null);
    private Object value;

    /** Sets the type to the given kind and the value. */
    private void set(final int kind, final Object v) {
        // A new TypeCodeImpl on every insert; the value is kept boxed, for example insert_long(7)
        // stores an Integer 7 with kind tk_long.
        type = new TypeCodeImpl(TCKind.from_int(kind));
        value = v;
    }

    /** @return the value, if the type is of the given kind */
    private Object get(final int kind) {
        // Kinds must match exactly: after insert_long, extract_ulong fails with "Any holds kind 3,
        // not 5" even though both hold an Integer.
        if (type.kind().value() != kind) {
            throw new BAD_OPERATION("Any holds kind " + type.kind().value() + ", not " + kind);
        }
        return value;
    }

    @Override
    public org.omg.CORBA.TypeCode type() {
        return type;
    }

    @Override
    public void type(final org.omg.CORBA.TypeCode tc) {
        // Used by RequestImpl to declare a return or argument type before the reply is read; the
        // old value is dropped, so extract_ calls fail to unbox until read_value or an insert
        // fills it.
        type = tc;
        value = null;
    }

    @Override
    public boolean equal(final org.omg.CORBA.Any a) {
        // True only for another AnyImpl with an equal type and equal boxed value, so a Short 1 and
        // an Integer 1 are never equal.
        return a instanceof AnyImpl && type.equal(((AnyImpl) a).type) && Objects.equals(value, ((AnyImpl) a).value);
    }

    @Override
    public void read_value(final InputStream in, final org.omg.CORBA.TypeCode tc) {
        // The type is assigned before the switch, so even a kind that ends in BAD_TYPECODE leaves
        // type set to tc.
        type = tc;
        switch (tc.kind().value()) {
            case TCKind._tk_null:
            case TCKind._tk_void:
                value = null;
                break;
            case TCKind._tk_short:
                value = in.read_short();
                break;
            case TCKind._tk_long:
                value = in.read_long();
                break;
            // Unsigned kinds are stored in the signed box of the same width, matching the casts in
            // write_value and the extract_ methods.
            case TCKind._tk_ushort:
                value = in.read_ushort();
                break;
            case TCKind._tk_ulong:
                value = in.read_ulong();
                break;
            case TCKind._tk_float:
                value = in.read_float();
                break;
            case TCKind._tk_double:
                value = in.read_double();
                break;
            case TCKind._tk_boolean:
                value = in.read_boolean();
                break;
            case TCKind._tk_char:
                value = in.read_char();
                break;
            case TCKind._tk_octet:
                value = in.read_octet();
                break;
            case TCKind._tk_longlong:
                value = in.read_longlong();
                break;
            case TCKind._tk_ulonglong:
                value = in.read_ulonglong();
                break;
            case TCKind._tk_wchar:
                value = in.read_wchar();
                break;
            case TCKind._tk_string:
                value = in.read_string();
                break;
            case TCKind._tk_wstring:
                value = in.read_wstring();
                break;
            default:
                throw new BAD_TYPECODE();
        }
    }

    @Override
    public void write_value(final OutputStream out) {
        // Expects value to hold the box its kind maps to; the signed and unsigned kinds of one
        // width share a write call because CDR encodes them identically.
        switch (type.kind().value()) {
            case TCKind._tk_null:
            case TCKind._tk_void:
                break;
            case TCKind._tk_short:
            case TCKind._tk_ushort:
                out.write_short((Short) value);
                break;
            case TCKind._tk_long:
            case TCKind._tk_ulong:
                out.write_long((Integer) value);
                break;
            case TCKind._tk_float:
                out.write_float((Float) value);
                break;
            case TCKind._tk_double:
                out.write_double((Double) value);
                break;
            case TCKind._tk_boolean:
                out.write_boolean((Boolean) value);
                break;
            case TCKind._tk_char:
                out.write_char((Character) value);
                break;
            case TCKind._tk_octet:
                out.write_octet((Byte) value);
                break;
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
                out.write_longlong((Long) value);
                break;
            case TCKind._tk_wchar:
                out.write_wchar((Character) value);
                break;
            case TCKind._tk_string:
                out.write_string((String) value);
                break;
            case TCKind._tk_wstring:
                out.write_wstring((String) value);
                break;
            default:
                throw new BAD_TYPECODE();
        }
    }

    @Override
    public short extract_short() {
        return (Short) get(TCKind._tk_short);
    }

    @Override
    public void insert_short(final short v) {
        set(TCKind._tk_short, v);
    }

    @Override
    public int extract_long() {
        return (Integer) get(TCKind._tk_long);
    }

    @Override
    public void insert_long(final int v) {
        set(TCKind._tk_long, v);
    }

    @Override
    public long extract_longlong() {
        return (Long) get(TCKind._tk_longlong);
    }

    @Override
    public void insert_longlong(final long v) {
        set(TCKind._tk_longlong, v);
    }

    @Override
    public short extract_ushort() {
        return (Short) get(TCKind._tk_ushort);
    }

    @Override
    public void insert_ushort(final short v) {
        set(TCKind._tk_ushort, v);
    }

    @Override
    public int extract_ulong() {
        return (Integer) get(TCKind._tk_ulong);
    }

    @Override
    public void insert_ulong(final int v) {
        set(TCKind._tk_ulong, v);
    }

    @Override
    public long extract_ulonglong() {
        return (Long) get(TCKind._tk_ulonglong);
    }

    @Override
    public void insert_ulonglong(final long v) {
        set(TCKind._tk_ulonglong, v);
    }

    @Override
    public float extract_float() {
        return (Float) get(TCKind._tk_float);
    }

    @Override
    public void insert_float(final float v) {
        set(TCKind._tk_float, v);
    }

    @Override
    public double extract_double() {
        return (Double) get(TCKind._tk_double);
    }

    @Override
    public void insert_double(final double v) {
        set(TCKind._tk_double, v);
    }

    @Override
    public boolean extract_boolean() {
        return (Boolean) get(TCKind._tk_boolean);
    }

    @Override
    public void insert_boolean(final boolean v) {
        set(TCKind._tk_boolean, v);
    }

    @Override
    public char extract_char() {
        return (Character) get(TCKind._tk_char);
    }

    @Override
    public void insert_char(final char v) {
        set(TCKind._tk_char, v);
    }

    @Override
    public char extract_wchar() {
        return (Character) get(TCKind._tk_wchar);
    }

    @Override
    public void insert_wchar(final char v) {
        set(TCKind._tk_wchar, v);
    }

    @Override
    public byte extract_octet() {
        return (Byte) get(TCKind._tk_octet);
    }

    @Override
    public void insert_octet(final byte v) {
        set(TCKind._tk_octet, v);
    }

    @Override
    public String extract_string() {
        return (String) get(TCKind._tk_string);
    }

    @Override
    public void insert_string(final String v) {
        set(TCKind._tk_string, v);
    }

    @Override
    public String extract_wstring() {
        return (String) get(TCKind._tk_wstring);
    }

    @Override
    public void insert_wstring(final String v) {
        set(TCKind._tk_wstring, v);
    }

    @Override
    public OutputStream create_output_stream() {
        // Stream-based access is not offered; values only move through read_value and write_value.
        throw new NO_IMPLEMENT();
    }

    @Override
    public InputStream create_input_stream() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public org.omg.CORBA.Any extract_any() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void insert_any(final org.omg.CORBA.Any a) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public org.omg.CORBA.Object extract_Object() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void insert_Object(final org.omg.CORBA.Object o) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void insert_Object(final org.omg.CORBA.Object o, final org.omg.CORBA.TypeCode tc) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public Serializable extract_Value() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void insert_Value(final Serializable v) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void insert_Value(final Serializable v, final org.omg.CORBA.TypeCode tc) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public org.omg.CORBA.TypeCode extract_TypeCode() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void insert_TypeCode(final org.omg.CORBA.TypeCode tc) {
        throw new NO_IMPLEMENT();
    }
}

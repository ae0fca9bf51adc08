/*
 * Formats trace records onto standard error. Every public entry, exit, exception and trace
 * overload funnels into one private method with a one-character marker: > for entry, < for exit, !
 * for exception and - for trace. A record is the thread name, marker, source and method, then each
 * data item, all separated by spaces.
 */
package com.ibm.CORBA.ras;

import java.io.PrintStream;

/**
 * Trace logger of the ORB. The first argument of each call is the trace
 * type; every record is dropped while ORBRas.isTrcLogging is false.
 */
public class TrcLogger {
    /**
     * Set to System.err when the logger is created; nothing in this class changes it afterwards.
     */
    private PrintStream out = System.err;

    /**
     * The type argument is accepted by every overload but never appears in the output.
     */
    private void log(final long type, final Object source, final String method, final String kind, final Object... data) {
        // Checked again here so that direct calls on the logger, not only those routed through
        // Trc, obey the switch.
        if (!ORBRas.isTrcLogging) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(Thread.currentThread().getName()).append(' ').append(kind).append(' ');
        // A String source is printed as is and null as "null". Any other object prints as its
        // class name, '@' and its identity hash in hex, so two instances of one class stay
        // distinguishable.
        sb.append(source instanceof String ? source : (source == null ? "null" : source.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(source))));
        sb.append(' ').append(method);
        // Each data item is preceded by one space; a null item prints as "null" through
        // StringBuilder.append(Object).
        for (final Object o : data) {
            sb.append(' ').append(o);
        }
        out.println(sb);
    }

    public void entry(final long type, final Object source, final String method) {
        log(type, source, method, ">");
    }

    public void entry(final long type, final Object source, final String method, final Object a) {
        log(type, source, method, ">", a);
    }

    public void entry(final long type, final Object source, final String method, final Object a, final Object b) {
        log(type, source, method, ">", a, b);
    }

    public void exit(final long type, final Object source, final String method) {
        log(type, source, method, "<");
    }

    public void exit(final long type, final Object source, final String method, final Object a) {
        log(type, source, method, "<", a);
    }

    public void exception(final long type, final Object source, final String method, final Throwable t) {
        log(type, source, method, "!", t);
    }

    /**
     * Example: trace(0L, "C", "m", "hi") on thread main prints the line "main - C m hi".
     */
    public void trace(final long type, final Object source, final String method, final String text) {
        log(type, source, method, "-", text);
    }

    public void trace(final long type, final Object source, final String method, final String text, final Object a) {
        log(type, source, method, "-", text, a);
    }

    public void trace(final long type, final Object source, final String method, final String text, final Object a, final Object b) {
        log(type, source, method, "-", text, a, b);
    }
}

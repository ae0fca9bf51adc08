/*
 * Turns variadic trace calls into a single TrcLogger.trace record. The last two arguments become
 * the class and method names, and the rest are joined into the message behind a kind word such as
 * begin or warning.
 */
package com.ibm.CORBA.ras;

/**
 * Static trace helpers. Each call takes its data first and then the class
 * and method names; nothing is written while tracing is off.
 */
public class Trc {

    public static boolean enabled() {
        return ORBRas.isTrcLogging;
    }

    private static void log(final String kind, final Object[] args) {
        // With fewer than two arguments there is no class and method name, so nothing is written
        // instead of indexing out of range.
        if (!ORBRas.isTrcLogging || args.length < 2) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        // Example: info("connected to ", "h", ":", "80", CLASS, "open") joins the first four into
        // "connected to h:80" and passes CLASS and "open" as source and method.
        for (int i = 0; i < args.length - 2; i++) {
            sb.append(args[i]);
        }
        // String.valueOf turns a null class or method argument into the text "null" rather than
        // failing; the type passed is always 0.
        ORBRas.orbTrcLogger.trace(0L, String.valueOf(args[args.length - 2]), String.valueOf(args[args.length - 1]), kind + sb);
    }

    public static void begin(final Object... args) {
        log("begin ", args);
    }

    /**
     * Produces exactly the same record as begin; begin1 and begin2 differ from it only in name.
     */
    public static void begin1(final Object... args) {
        log("begin ", args);
    }

    public static void begin2(final Object... args) {
        log("begin ", args);
    }

    public static void complete(final Object... args) {
        log("complete ", args);
    }

    public static void info(final Object... args) {
        log("", args);
    }

    public static void warn(final Object... args) {
        log("warning ", args);
    }

    public static void ffdc(final Object... args) {
        log("ffdc ", args);
    }

    public static String hex(final int i) {
        return Integer.toHexString(i);
    }

    public static String str(final int i) {
        return Integer.toString(i);
    }
}

package com.eldatec.libs.core;

import android.util.Log;

/**
 * Logging shared by the libraries. The owner (an instance or a Class) gives the tag. log prints
 * only once enabled; warnings always print. A message is formatted only when arguments are given,
 * since callers also pass text built by concatenation, which may hold '%'.
 */
public class Logger {

    /**
     * Off by default. Volatile, so a setEnabled on one thread is seen by logging on others.
     */
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(Object owner, String format, Object... args) {
        if (enabled) {
            Log.d(tag(owner), format(format, args));
        }
    }

    public static void warn(Object owner, String format, Object... args) {
        // A trailing Throwable also goes to Log.w for its stack trace, and it stays in the format
        // arguments. For example, warn(this, "failed: %s", e) prints e's text along with the
        // trace.
        Throwable cause = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        Log.w(tag(owner), format(format, args), cause);
    }

    public static void warn(Object owner, Throwable t) {
        // A null message prints as "null".
        Log.w(tag(owner), String.valueOf(t.getMessage()), t);
    }

    private static String tag(Object owner) {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Anonymous classes have an empty simple name, so their full name, such as Outer$1, is
        // used.
        return type.getSimpleName().isEmpty() ? type.getName() : type.getSimpleName();
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}

/*
 * Routes every log call to Timber's static API and passes the format string and varargs through
 * unchanged, so Timber does the formatting. Several methods are aliases that differ only in level.
 */
package logging.core;

import timber.log.Timber;

/**
 * Static logging entry points; everything goes to Timber.
 */
public final class AppLog {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private AppLog() {
    }

    public static void debug(String fmt, Object... args) {
        Timber.d(fmt, args);
    }

    public static void info(String fmt, Object... args) {
        Timber.i(fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        Timber.w(fmt, args);
    }

    public static void warn(Throwable t, String fmt, Object... args) {
        Timber.w(t, fmt, args);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }

    public static void error(Throwable t, String fmt, Object... args) {
        Timber.e(t, fmt, args);
    }

    /**
     * Logs at debug level, the same as debug.
     */
    public static void log(String fmt, Object... args) {
        Timber.d(fmt, args);
    }

    /**
     * Logs at warn level, unlike logThrowable, which logs the same throwable at error level.
     */
    public static void logException(Throwable t) {
        Timber.w(t);
    }

    public static void logThrowable(Throwable t) {
        Timber.e(t);
    }

    /**
     * Has the same effect as error(Throwable, String, Object...).
     */
    public static void logThrowableFormatted(Throwable t, String fmt, Object... args) {
        Timber.e(t, fmt, args);
    }
}

/*
 * Forwards library log messages to LogCat through android.util.Log at the matching level, but only
 * while Defaults.CLIENT_LOGGING is true. Each level has an overload with a Throwable and one
 * without, and each call reads the flag again rather than caching it.
 */
package com.norvavo.android.log;

import android.util.Log;

import com.norvavo.android.config.Defaults;

/**
 * Logging facility for the library. Prints messages to the
 * LogCat device log, and only if the setting is enabled.
 */
public final class LibLog {

    public static final String TAG = "APPLAUSE";

    /**
     * Private so the class, which holds only static methods, cannot be instantiated.
     */
    private LibLog() {}

    /**
     * The three-argument overloads pass the Throwable to Log, so its stack trace is printed after
     * the message.
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.v(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.i(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.w(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.e(tag, msg);
        }
    }

}

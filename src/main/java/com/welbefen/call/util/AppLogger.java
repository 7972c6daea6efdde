package com.welbefen.call.util;

import android.util.Log;

/**
 * Log calls of the intercom. A level of 6 or more also makes the service write its file log.
 */
public class AppLogger {
    private static int logLevel = Log.INFO;

    public static int getLogLevel() {
        return logLevel;
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}

/*
 * Wraps android.util.Log with a single static threshold: each method logs only when debugLevel is
 * at least its own constant, so higher numbers let more through. The default, DEBUG_VERBOSE, lets
 * every call through, and setDebugLevel(0) silences all of them.
 */
package com.welbefen.opendoor;

import android.util.Log;

/**
 * A helper class to implement log on/off.
 */
public class LogUtils {

    static final int DEBUG_VERBOSE = 6;
    static final int DEBUG_DEBUG = 5;
    static final int DEBUG_INFO = 4;
    static final int DEBUG_WARN = 3;
    static final int DEBUG_ERROR = 2;
    static final int DEBUG_ASSERT = 1;
    /**
     * Shared by the whole process; for example, setDebugLevel(DEBUG_WARN) keeps w, e and a but
     * drops i, d and v.
     */
    static int debugLevel = DEBUG_VERBOSE;
    


    public static void a(String tag, String msg) {
        if(debugLevel >= DEBUG_ASSERT) {
            // The assert level is written at warning priority.
            Log.w(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if(debugLevel >= DEBUG_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if(debugLevel >= DEBUG_ERROR) {
            Log.e(tag, msg);
        }
    }

    public static int getDebugLevel() {
        return debugLevel;
    }

    public static void i(String tag, String msg) {
        if(debugLevel >= DEBUG_INFO) {
            Log.i(tag, msg);
        }
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void v(String tag, String msg) {
        if(debugLevel >= DEBUG_VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if(debugLevel >= DEBUG_WARN) {
            Log.w(tag, msg);
        }
    }

}

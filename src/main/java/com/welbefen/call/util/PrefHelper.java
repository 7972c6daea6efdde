/*
 * Wraps the private preferences file "ajb_call" with typed getters and setters by key. Missing
 * keys read as false, 0 or null. Every put uses commit, so the value is written before the call
 * returns.
 */
package com.welbefen.call.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The intercom's own preferences (call state flags, ssrc, last ping time, configuration).
 */
public class PrefHelper {
    private static final String NAME = "ajb_call";
    private final SharedPreferences prefs;

    public PrefHelper(Context context) {
        // The application context is used, so a passed Activity is not kept by the preferences.
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // commit blocks the calling thread until the write finishes, unlike apply.
        prefs.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}

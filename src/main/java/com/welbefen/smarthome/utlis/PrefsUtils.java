/*
 * Reads and writes string and boolean values in the private shared-preferences file
 * "preferencesSelf". A missing key reads as an empty string or false. Writes use commit, so they
 * finish on the calling thread before returning.
 */
package com.welbefen.smarthome.utlis;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("preferencesSelf", Context.MODE_PRIVATE);
	}

	public static String getPrefString(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static void putPrefString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void putPrefBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getPrefBoolean(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}
}

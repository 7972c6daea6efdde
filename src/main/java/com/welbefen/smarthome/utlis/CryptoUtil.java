package com.welbefen.smarthome.utlis;

import android.text.TextUtils;
import android.util.Base64;

/**
 * Encodes bytes as text for storing in preferences, and back.
 */
public class CryptoUtil {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Returns null for an empty or unreadable value.
	 */
	public static byte[] decode(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			return Base64.decode(text, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

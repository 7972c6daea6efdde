/*
 * Keeps one static Toast and reuses it with new text, so rapid calls update one message instead of
 * queueing several; the toast keeps the context from its first creation.
 */
package com.welbefen.smarthome.utlis;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	private static Toast toast;

	public static void show(Context context, String text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}

/*
 * Stand-in for the push cloud (JPush): delivers pushes to the app's receivers as the SDK would, as
 * broadcasts with the SDK's extras (see the cn.jpush.android.api stand-in), but only while push is on
 * for the device (not stopped) and, for a push to a tag, only when the device holds that tag.
 */
package com.welbefen.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class CallPushSender {
	private static final AtomicInteger notificationIds = new AtomicInteger(100);

	private CallPushSender() {
	}

	/** The tags the device registered (kept by the SDK stand-in). */
	public static Set<String> tags(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
		return prefs.getStringSet("tags", Collections.<String>emptySet());
	}

	/** A notification shown by the device (action NOTIFICATION_RECEIVED); false when not delivered. */
	public static boolean notification(Context context, String tag, String alert, String extras) {
		return deliver(context, tag, notificationIntent(JPushInterface.ACTION_NOTIFICATION_RECEIVED, alert, extras));
	}

	/** The user taps a notification (action NOTIFICATION_OPENED). */
	public static boolean open(Context context, String tag, String alert, String extras) {
		return deliver(context, tag, notificationIntent(JPushInterface.ACTION_NOTIFICATION_OPENED, alert, extras));
	}

	/** A custom message (action MESSAGE_RECEIVED): the text and the extras JSON with its "title". */
	public static boolean message(Context context, String tag, String message, String extras) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		return deliver(context, tag, intent);
	}

	private static Intent notificationIntent(String action, String alert, String extras) {
		Intent intent = new Intent(action);
		intent.putExtra(JPushInterface.EXTRA_ALERT, alert);
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, notificationIds.incrementAndGet());
		intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, alert);
		return intent;
	}

	private static boolean deliver(Context context, String tag, Intent intent) {
		if (JPushInterface.isPushStopped(context) || (tag != null && !tags(context).contains(tag))) {
			return false;
		}
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
		return true;
	}
}

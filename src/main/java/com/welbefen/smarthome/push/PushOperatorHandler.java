package com.welbefen.smarthome.push;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import java.util.Set;

/**
 * Sets the push tags of this device and receives the results of the push SDK's tag, alias,
 * check-tag and mobile-number operations (AJBPushMessageReceiver hands them on).
 */
public class PushOperatorHandler {
	private static final String TAG = "PushOperator";
	private static final PushOperatorHandler instance = new PushOperatorHandler();
	private static int sequence = 0;

	public static PushOperatorHandler getInstance() {
		return instance;
	}

	/** Replaces the tags of this device; the result comes back in onTagOperatorResult. */
	public static void setTags(Context context, Set<String> tags) {
		JPushInterface.setTags(context, ++sequence, tags);
	}

	public void onTagOperatorResult(Context context, JPushMessage message) {
		Log.i(TAG, "tags " + message);
	}

	public void onAliasOperatorResult(Context context, JPushMessage message) {
		Log.i(TAG, "alias " + message);
	}

	public void onCheckTagOperatorResult(Context context, JPushMessage message) {
		Log.i(TAG, "check tag " + message);
	}

	public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
		Log.i(TAG, "mobile number " + message);
	}
}

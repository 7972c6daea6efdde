package com.welbefen.smarthome.utlis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbefen.smarthome.opendoor.UnlockActivity;

/**
 * Opens the unlock screen, which asks for the location permission a BLE scan needs and checks GPS.
 */
public class RequestLocationUtils {

	public static void getUserLocation(Context context) {
		Intent intent = new Intent(context, UnlockActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}

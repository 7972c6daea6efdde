/*
 * Turns an incoming-call broadcast into a launch of CalledActivity, forwarding the caller's host,
 * TCP port, UDP port and ssrc, and setting the isCallIn preference. On API 29 and later, when
 * CallStateHelper reports that a notification is needed, the intent goes into a notification with
 * the audio_like sound instead of being started directly.
 */
package com.welbefen.called;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.welbefen.call.util.CallStateHelper;
import com.welbefen.call.util.PrefHelper;

public class AjbCallReceiver  extends BroadcastReceiver {
    private String action = "com.welbefen.call.action.CALLING.Receiver";
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(action)   ) {
            String mHostIp = intent.getStringExtra("HOST_IP");
            // Missing extras default to port 6081, UDP port 9091 and ssrc 0; HOST_IP stays null if
            // absent.
            int mPort = intent.getIntExtra("PORT", 6081);
            int mUdpPort = intent.getIntExtra("UDP_PORT", 9091);
            int ssrc = intent.getIntExtra("ssrc", 0);

            Intent callIntent= new Intent(context, CalledActivity.class);
            callIntent.setAction("com.welbefen.call.action.CALLING");
            callIntent.setComponent(new ComponentName(context.getPackageName(), "com.welbefen.called.CalledActivity"));
            // NEW_TASK is required because a receiver's context is not an activity.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.addCategory(context.getPackageName());
            callIntent.addCategory(Intent.CATEGORY_DEFAULT);

            PrefHelper prefHelper = new PrefHelper(context);
            // Set before either launch path, so it is true even when only the notification is
            // shown.
            prefHelper.putBoolean("isCallIn", true);
            callIntent.putExtra("HOST_IP", mHostIp);
            callIntent.putExtra("PORT", mPort);
            callIntent.putExtra("UDP_PORT", mUdpPort);
            callIntent.putExtra("ssrc", ssrc);

            String title = context.getString(R.string.call_answer);
            if (Build.VERSION.SDK_INT >= 29 && CallStateHelper.needsNotification(context)) {
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.audio_like);
                CallStateHelper.showNotification(context, callIntent, soundUri, ""  + context.getString(R.string.note_title), ""  + context.getString(R.string.note_message));
            }else{

                context.startActivity(callIntent);
            }
        }
    }
}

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
            int mPort = intent.getIntExtra("PORT", 6081);
            int mUdpPort = intent.getIntExtra("UDP_PORT", 9091);
            int ssrc = intent.getIntExtra("ssrc", 0);

            Intent intent1= new Intent(context, CalledActivity.class);
            intent1.setAction("com.welbefen.call.action.CALLING");
            intent1.setComponent(new ComponentName(context.getPackageName(), "com.welbefen.called.CalledActivity"));
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.addCategory(context.getPackageName());
            intent1.addCategory(Intent.CATEGORY_DEFAULT);

            PrefHelper prefHelper = new PrefHelper(context);
            prefHelper.putBoolean("isCallIn", true);
            intent1.putExtra("HOST_IP", mHostIp);
            intent1.putExtra("PORT", mPort);
            intent1.putExtra("UDP_PORT", mUdpPort);
            intent1.putExtra("ssrc", ssrc);

            String title = context.getString(R.string.call_answer);
            if (Build.VERSION.SDK_INT >= 29 && CallStateHelper.needsNotification(context)) {
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.audio_like);
                CallStateHelper.showNotification(context, intent1, soundUri, ""  + context.getString(R.string.note_title), ""  + context.getString(R.string.note_message));
            }else{

                context.startActivity(intent1);
            }
        }
    }
}

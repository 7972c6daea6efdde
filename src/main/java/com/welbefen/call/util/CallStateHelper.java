package com.welbefen.call.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Call state and the app's place (foreground or background) as the intercom needs them.
 */
public class CallStateHelper {
    /** Id of the keep-alive service's foreground notification; the call notification follows it. */
    public static final int notificationId = 1001;
    private static final String CALL_CHANNEL = "ajbCall";

    /** True while a call is going on (from the call packet to its end). */
    public static boolean isInCall(Context context) {
        return new PrefHelper(context).getBoolean("callActive");
    }

    /** True when no process of the app is in the foreground. */
    public static boolean isInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    /** From Android 10 a background app may not open a screen: a full-screen notification does. */
    public static boolean needsNotification(Context context) {
        return isInBackground(context);
    }

    public static void showNotification(Context context, Intent intent, Uri sound, String title, String message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CALL_CHANNEL, title, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            nm.createNotificationChannel(channel);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CALL_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(sound)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(pendingIntent, true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        nm.notify(notificationId + 1, notification);
    }
}

/*
 * Stands in for the JPush Android SDK's JPushInterface (cn.jpush.android.api), which no served
 * package holds: only the members this app calls. Registration gives this device an id; tags and
 * the stopped state are kept in the preferences "jpush_stub", where the push sender stand-in
 * reads them; tag results go to the app's JPushMessageReceiver as the SDK sends them.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Unlike the SDK, which syncs with its push servers, this stub keeps registration, tags and the
 * stopped flag only in local preferences and never connects.
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    /** Action of the broadcast that carries operation results to JPushMessageReceiver. */
    static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    private static final String TAG = "JPush";
    private static boolean debugMode;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString("registrationId", null) == null) {
            // The SDK obtains this id from its servers; here a random 19-character id is made
            // locally.
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString("registrationId", id).commit();
            Intent intent = new Intent(ACTION_REGISTRATION_ID);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_REGISTRATION_ID, id);
            context.sendBroadcast(intent);
        }
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
        if (debugMode) {
            Log.d(TAG, "notification builder " + builderId);
        }
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        if (debugMode) {
            Log.d(TAG, "default notification builder");
        }
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).commit();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).commit();
    }

    /** The older form: replaces the tags; the callback (may be null) gets the result. */
    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        // The SDK answers after a server round trip, possibly with an error; here the callback
        // runs synchronously with code 0.
        prefs(context).edit().putStringSet("tags", new HashSet<String>(tags)).commit();
        if (callback != null) {
            callback.gotResult(0, null, tags);
        }
    }

    /** Replaces the tags; the result goes to the app's JPushMessageReceiver.onTagOperatorResult. */
    public static void setTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", new HashSet<String>(tags)).commit();
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("sequence", sequence);
        intent.putStringArrayListExtra("tags", new ArrayList<String>(tags));
        context.sendBroadcast(intent);
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Only logs; the SDK also reports the open to its servers.
     */
    public static void reportNotificationOpened(Context context, String msgId, byte romType) {
        Log.i(TAG, "notification opened " + msgId + " rom " + romType);
    }
}

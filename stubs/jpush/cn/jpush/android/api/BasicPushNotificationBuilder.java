/*
 * Stands in for the JPush Android SDK's BasicPushNotificationBuilder (cn.jpush.android.api): the
 * look of the notifications the SDK shows.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}

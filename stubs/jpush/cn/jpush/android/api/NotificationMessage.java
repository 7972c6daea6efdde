/*
 * Stands in for the JPush Android SDK's NotificationMessage (cn.jpush.android.api): a notification, which
 * this app only logs.
 */
package cn.jpush.android.api;

public class NotificationMessage {
}

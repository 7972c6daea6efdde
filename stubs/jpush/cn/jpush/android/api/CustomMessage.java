/*
 * Stands in for the JPush Android SDK's CustomMessage (cn.jpush.android.api): a custom message, which this
 * app only logs.
 */
package cn.jpush.android.api;

public class CustomMessage {
}

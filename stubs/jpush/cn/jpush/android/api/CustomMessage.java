/*
 * Stands in for the JPush Android SDK's CustomMessage (cn.jpush.android.api): a custom message.
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String title;
    public String message;
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{title=" + title + ", message=" + message + ", extra=" + extra + "}";
    }
}

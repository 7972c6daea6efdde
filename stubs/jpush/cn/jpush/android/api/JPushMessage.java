/*
 * Stands in for the JPush Android SDK's JPushMessage (cn.jpush.android.api): the result of a
 * tag, alias, check-tag or mobile-number operation.
 */
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {
    private final int sequence;
    private final int errorCode;
    private final Set<String> tags;

    public JPushMessage(int sequence, int errorCode, Set<String> tags) {
        this.sequence = sequence;
        this.errorCode = errorCode;
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", errorCode=" + errorCode + ", tags=" + tags + "}";
    }
}

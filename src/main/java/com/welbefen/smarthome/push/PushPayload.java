package com.welbefen.smarthome.push;

/**
 * description: 极光推送传过来的数据对应字段：
 * alert
 * extra
 */
public class PushPayload {
    /**
     * Both fields start empty. Each receiver path overwrites them, and either may become null.
     */
    public static String alert = "";
    public static String extra = "";
}

package com.welbefen.smarthome.push;

/**
 * description: the fields of the data a JPush push brings:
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

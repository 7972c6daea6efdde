/*
 * Stands in for the JPush Android SDK's CmdMessage (cn.jpush.android.api): a command result.
 */
package cn.jpush.android.api;

import android.os.Bundle;

public class CmdMessage {
    public int cmd;
    public Bundle extra;
}

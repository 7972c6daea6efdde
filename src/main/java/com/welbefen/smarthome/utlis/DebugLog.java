/*
 * Writes info-level log lines under a fixed tag when a static flag is set; constructing any
 * instance overwrites that flag for every caller.
 */
package com.welbefen.smarthome.utlis;

import android.util.Log;

public class DebugLog {

  private static String tag = "极光";
  public static boolean enabled = true;

  public DebugLog(boolean enabled) {
    DebugLog.enabled = enabled;
  }

  public static void log(Object msg) {
    if (enabled) {
      Log.i(tag, "" + msg);
    }
  }
}

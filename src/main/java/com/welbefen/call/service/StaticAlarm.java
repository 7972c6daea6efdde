/*
 * Reacts to three broadcasts by nudging or stopping KeepAliveService. On a connectivity change or
 * a user unlock, it sends a keep-alive command broadcast (action com.welbefen.call.SENDCMD
 * carrying CMD_KEEP_ALIVE) whenever the service is listed as running. On the periodic alarm
 * action, it stops the service if CallConfig marks it disabled. Otherwise it sends the same
 * command only when the lastPingTime preference is at least five minutes old, then stores the new
 * time.
 */
package com.welbefen.call.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.welbefen.call.util.CallConfig;
import com.welbefen.call.util.CommandConstants;
import com.welbefen.call.util.PrefHelper;

import java.util.List;

public class StaticAlarm extends BroadcastReceiver {
    private final String tag = StaticAlarm.class.getName();
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null && intent.getAction()!=null){
            Log.e(tag, "ACTION:" + intent.getAction());
            KeepAliveService.logMessage("ACTION:" + intent.getAction());
            // This path neither checks nor updates lastPingTime, so it does not change when the
            // next alarm-driven ping goes out.
            if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") ||
                    intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
                ActivityManager activityManager = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE asks for every running service. The broadcast goes out once
                // for each entry whose class name is KeepAliveService.
                List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
                //a running KeepAliveService is sent a keep-alive command
                for (ActivityManager.RunningServiceInfo info : services) {
                    if (KeepAliveService.class.getName().equals(info.service.getClassName())) {
                        KeepAliveService.logMessage("服务正在运行中...");
                        Intent keep_alive = new Intent();
                        keep_alive.setAction("com.welbefen.call.SENDCMD");
                        keep_alive.putExtra("cmd", CommandConstants.CMD_KEEP_ALIVE);
                        context.sendBroadcast(keep_alive);
                    }
                }
            }else if (intent.getAction().equals("com.welbefen.call.alarm.loogloop")) {
                if (CallConfig.isServiceDisabled(context)) {
                    Log.e(tag, "服务被禁止启动");

                    PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running while the stop request is made,
                    // and is released right after.
                    PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                    mWakeLock.acquire();
                    KeepAliveService.stopRequestServer(context);
                    mWakeLock.release();
                }else{
                    ActivityManager activityManager = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
                    //a running service is pinged when the last ping is 5 or more minutes old
                    for (ActivityManager.RunningServiceInfo info : services) {
                        if (KeepAliveService.class.getName().equals(info.service.getClassName())) {
                            KeepAliveService.logMessage("服务正在运行中...");
                            PrefHelper prefHelper = new PrefHelper(context);
                            // Wall-clock milliseconds from System.currentTimeMillis, as stored at
                            // the last ping sent here.
                            long lastPingTime = prefHelper.getLong("lastPingTime");
                            long currentTime = System.currentTimeMillis();
                            KeepAliveService.logMessage("lastPingTime:" + lastPingTime + "   currentTime:" + currentTime);
                            KeepAliveService.logMessage("currentTime-lastPingTime=" + (currentTime - lastPingTime) / 1000);
                            Log.e(tag, "lastPingTime:" + lastPingTime + "   currentTime:" + currentTime);
                            Log.e(tag, "currentTime-lastPingTime=" + (currentTime - lastPingTime) / 1000);
                            // Integer division gives whole minutes: a gap of 299,999 ms gives 4
                            // and sends nothing, while 300,000 ms gives 5 and sends. A clock set
                            // backwards makes the gap negative, so no ping goes out until it is
                            // five minutes ahead again.
                            if ((currentTime - lastPingTime) / (1 * 60 * 1000) >= 5) {
                                Intent keep_alive = new Intent();
                                keep_alive.setAction("com.welbefen.call.SENDCMD");
                                keep_alive.putExtra("cmd", CommandConstants.CMD_KEEP_ALIVE);
                                context.sendBroadcast(keep_alive);
                                // The stamp moves only when a ping is sent, so later checks
                                // measure from the last actual ping.
                                prefHelper.putLong("lastPingTime", currentTime);
                            }
                        }
                    }
                }

            }
        }
    }
}

/*
 * Stands in for the JPush Android SDK's JPushMessageReceiver (cn.jpush.android.service): the
 * receiver apps extend to get the SDK's callbacks. Of the SDK's broadcasts this stand-in carries
 * the tag operation results (see JPushInterface.setTags); the other callbacks do nothing here.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.HashSet;

/**
 * Unlike the SDK's receiver, which dispatches many kinds of broadcast, this stub handles only tag
 * results, always with error code 0; no other callback is called by this class.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("cn.jpush.android.intent.RECEIVE_MESSAGE".equals(intent.getAction())) {
            onTagOperatorResult(context, new JPushMessage(intent.getIntExtra("sequence", 0), 0,
                    new HashSet<String>(intent.getStringArrayListExtra("tags"))));
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
    }

    public void onCommandResult(Context context, CmdMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }
}

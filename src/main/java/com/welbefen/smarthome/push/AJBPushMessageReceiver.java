/*
 * Receives JPush SDK callbacks. The alias, tag, tag-check and mobile-number results are first
 * handed to the PushOperatorHandler singleton and then to the superclass, so that handler sees
 * each result before the SDK's default handling. onCommandResult logs a vendor push token that the
 * SDK reports. The remaining callbacks only write a debug log line and then defer to the
 * superclass.
 */
package com.welbefen.smarthome.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.welbefen.smarthome.utlis.DebugLog;

public class AJBPushMessageReceiver extends JPushMessageReceiver {

	@Override
	public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
		// The result is forwarded first and super runs second; every operator-result callback in
		// this class uses the same order.
		PushOperatorHandler.getInstance().onAliasOperatorResult(context, jPushMessage);
		super.onAliasOperatorResult(context, jPushMessage);
	}

	@Override
	public void onCommandResult(Context context, CmdMessage cmdMessage) {
		// command id that carries a third-party platform token
		final int TGID_BASE = 10000;
		DebugLog.log("手机厂商：" + cmdMessage);
		// Only command 10000 with a non-null extra bundle is handled; any other command is
		// ignored, and super is never called from this method.
		if (cmdMessage != null
				&& cmdMessage.cmd == TGID_BASE
				&& cmdMessage.extra != null) {
			String token = cmdMessage.extra.getString("token");
			String platform;
			// The platform int only picks a label for the log line: 8 gives FCM, while 7, which
			// has no case, and any other unlisted value fall to the default label.
			switch (cmdMessage.extra.getInt("platform")) {
				case 1:
					platform = "小米";
					break;
				case 2:
					platform = "华为";
					break;
				case 3:
					platform = "魅族";
					break;
				case 4:
					platform = "OPPO";
					break;
				case 5:
					platform = "VIVO";
					break;
				case 6:
					platform = "ASUS";
					break;
				case 8:
					platform = "FCM";
					break;
				default:
					platform = "unkown";
			}
			// The token is only logged; it is not stored or passed on here.
			DebugLog.log("极光==获取到 " + platform + " 的token:" + token);
		}
	}

	@Override
	public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
		PushOperatorHandler.getInstance().onCheckTagOperatorResult(context, jPushMessage);
		super.onCheckTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
		PushOperatorHandler.getInstance().onMobileNumberOperatorResult(context, jPushMessage);
		super.onMobileNumberOperatorResult(context, jPushMessage);
	}

	@Override
	public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
		DebugLog.log("极光==接收通知" + notificationMessage);
		super.onNotifyMessageArrived(context, notificationMessage);
	}

	@Override
	public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
		PushOperatorHandler.getInstance().onTagOperatorResult(context, jPushMessage);
		super.onTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onRegister(Context context, String registrationId) {
		// The registration id is only logged here; AJBPushReceiver separately logs the id that
		// arrives by broadcast.
		DebugLog.log("极光==通知注册ID" + registrationId);
		super.onRegister(context, registrationId);
	}

	@Override
	public void onMessage(Context context, CustomMessage customMessage) {
		DebugLog.log("极光==接收数据" + customMessage);
		super.onMessage(context, customMessage);
	}

	@Override
	public void onMultiActionClicked(Context context, Intent intent) {
		DebugLog.log("极光==多个通知" + intent);
		DebugLog.log("极光==多个通知" + intent.getAction());
		super.onMultiActionClicked(context, intent);

	}

	@Override
	public void onNotifyMessageDismiss(Context context,
			NotificationMessage message) {
		DebugLog.log("极光==取消通知" + message);
		super.onNotifyMessageDismiss(context, message);
	}

	@Override
	public void onNotifyMessageOpened(Context context,
			NotificationMessage message) {
		DebugLog.log("极光==点击通知" + message);

		super.onNotifyMessageOpened(context, message);
	}

	@Override
	public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
		// Super runs before the log line here, and the values go to the Android error log rather
		// than DebugLog.
		super.onNotificationSettingsCheck(context, isOn, source);
		Log.e("PushMessageReceiver", "[onNotificationSettingsCheck] isOn:" + isOn + ",source:" + source);
	}

	@Override
	public void onConnected(Context context, boolean connected) {
		DebugLog.log("极光==onConnected推送连接状态" + connected);
		super.onConnected(context, connected);
	}


}

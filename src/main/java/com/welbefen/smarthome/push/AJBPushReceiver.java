/*
 * Handles JPush broadcasts by dispatching on the intent action. Custom messages, received
 * notifications and opened notifications each copy their alert and extra JSON into the static
 * PushPayload fields, which any other code can read as the latest push. A payload whose alert or
 * message is "Calling" is handed to KeepAliveService. Other payloads are routed by their parsed
 * extra: received alarms open AlarmActivity, and opened notifications open TalkMsgActivity or
 * PassCardRecord. Custom messages are dispatched by their title to a family message refresh, a
 * scene result toast, a forced logout or a device state update posted to the app's result handler.
 */
package com.welbefen.smarthome.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.welbefen.call.util.CallConfig;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.activity.AlarmActivity;
import com.welbefen.smarthome.activity.TalkMsgActivity;
import com.welbefen.smarthome.entity.T_TalkMsg;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.DeviceGroup;
import com.welbefen.smarthome.entity.FamilyStore;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.smarthome.main.PassCardRecord;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.JsonUtils;
import com.welbefen.smarthome.utlis.DebugLog;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AJBPushReceiver extends BroadcastReceiver {
    private NotificationManager notificationManager;
    /**
     * Alert text of the most recent received notification, set by handleNotification on each call;
     * it stays null until then and becomes null again if a notification carries no alert.
     */
    public static String lastAlert = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("极光==接收广播==" + intent.getAction());
        Bundle bundle = intent.getExtras();

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Each action is compared against a JPush constant; only the custom-message,
        // notification-received and notification-opened actions lead to handling beyond logging.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d("Push", "[PushReceiver] 接收Registration Id : " + regId);
            DebugLog.log("极光==接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            DebugLog.log("极光==自定义消息");
            Log.d("Push", "[PushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE) + bundle.getString(JPushInterface.EXTRA_EXTRA) + bundle.getString(JPushInterface.EXTRA_TITLE));
            handleCustomMessage(context, bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            DebugLog.log("极光==接收通知");
            Log.d("Push", "[PushReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("Push", "[PushReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            handleNotification(context, bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            DebugLog.log("极光==点击打开了通知");
            Log.d("Push", "[PushReceiver] 用户点击打开了通知");
            DebugLog.log("点击：");
            openNotification(context, bundle);

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d("Push", "[PushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("Push", "[PushReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d("Push", "[PushReceiver] Unhandled intent - " + intent.getAction());
        }
    }



    /**
     * Routes a tapped notification. A missing or null alert, message or extra defaults to an empty
     * string, so the equals calls below never see null. A "Calling" alert with a non-empty extra
     * starts KeepAliveService from the message and extra, and the prepared activity intent is then
     * not started. With an empty extra, the main activity is started instead, either the high-mode
     * one or the normal one depending on the highMode preference.
     */
    private void openNotification(Context context, Bundle bundle) {
        String alert = bundle.getString(JPushInterface.EXTRA_ALERT, "");
        String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE, "");
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA,"");

        DebugLog.log("极光==alert内容："+ alert);
        DebugLog.log("极光==message内容："+ msg);
        DebugLog.log("极光==extra内容："+ extra);
        PushPayload.alert=alert;
        PushPayload.extra=extra;

        Gson gson = new Gson();
        // An empty extra yields a null argBean, which sends a non-calling tap to PassCardRecord
        // below.
        T_TalkMsg argBean = gson.fromJson(extra, T_TalkMsg.class);

        if (alert.equals("Calling")) {
            DebugLog.log("极光==点击");
            DebugLog.log("极光==点击alert："+ alert );
            DebugLog.log("极光==点击extra："+ extra );
            boolean isHighMode = PrefsUtils.getPrefBoolean(context, "highMode");
            // The class, action and component name all follow the same highMode flag, so the
            // intent targets one activity consistently.
            Intent intent = new Intent(context, isHighMode ? MyHighMainActivity.class : MyMainActivity.class);
            intent.putExtra("notificationContent", alert);
            intent.putExtra("notificationExtras", extra);
            final String actionName = isHighMode ? "com.welbefen.smarthome.highmode.MyHighMainActivity.action"
                    : "com.welbefen.smarthome.main.MyMainActivity.action";
            final String className = isHighMode ? "com.welbefen.smarthome.highmode.MyHighMainActivity"
                    : "com.welbefen.smarthome.main.MyMainActivity";
            intent.setAction(actionName);
            intent.setComponent(new ComponentName(context.getPackageName(), className));
            // NEW_TASK is required because the activity is started from a receiver context rather
            // than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if(!extra.equals("")){
                KeepAliveService.startServerFromJson(context, msg, extra);
            } else {
                DebugLog.log("极光==数据为空");
                context.startActivity(intent);
            }

        } else {
            Intent i;
            // Message types "1" and "2" open TalkMsgActivity marked as an alarm; any other type,
            // or no parsable extra, opens PassCardRecord with flag "note". The whole push bundle
            // is copied into either intent.
            if (argBean != null && ("1".equals(argBean.type) || "2".equals(argBean.type))) {

                i = new Intent(context, TalkMsgActivity.class);
                i.putExtra("baojing", true);
            } else {
                i = new Intent(context, PassCardRecord.class);
                i.putExtra("flag", "note");
            }
            i.putExtras(bundle);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }

    /**
     * Handles a notification as it arrives. A "Calling" alert goes to KeepAliveService: the
     * service is started from the raw extra JSON when it is not running, or fed the parsed map
     * when it is. Otherwise, only a payload whose extra parses with a non-null time and type "1"
     * opens AlarmActivity, with the alert copied in as its title.
     */
    private void handleNotification(Context context, Bundle bundle) {
        String msgTitle = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
        Log.d("Push", "极光==title : " + msgTitle);
        lastAlert = bundle.getString(JPushInterface.EXTRA_ALERT);
        String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Log.d("Push", "极光==msg : " + lastAlert);
        Log.d("Push", "极光==extra : " + extra);
        PushPayload.alert=lastAlert;
        PushPayload.extra=extra;

        DebugLog.log("极光==message内容："+ lastAlert);
        DebugLog.log("极光==extra内容："+ extra);


        // The map is parsed up front, though only the running-service branch uses it.
        Map<String, String> map = JsonUtils.parseMap(extra);

        if (lastAlert != null && lastAlert.equals("Calling")) {
            if (!KeepAliveService.isServiceRunning(context, KeepAliveService.SERVICE_CLASS_NAME)) {
                KeepAliveService.startServerFromJson(context, lastAlert, extra);
            } else {
                KeepAliveService.startServerFromMap(context, map);
            }
        } else {
            Gson gson = new Gson();
            T_TalkMsg argBean = gson.fromJson(extra, T_TalkMsg.class);
            // A payload without a time field is dropped even when its type is "1".
            if (argBean != null && argBean.time != null) {
                argBean.title = lastAlert;
                if ("1".equals(argBean.type)) {
                    Intent i = new Intent(context, AlarmActivity.class);
                    i.putExtra("T_TalkMsg", argBean);
                    i.putExtra("MsgType", 1);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                }
            }
        }

    }

    /**
     * Dispatches a custom message, first on whether its message body is "Calling", then on the
     * title carried in its extra JSON. The scene, logout and device branches read their data from
     * the message body.
     */
    private void handleCustomMessage(Context context, Bundle bundle) {
        String title = null;
        // A missing extra becomes an empty string and fails to parse, as does an extra without a
        // title; title then stays null, so only the "Calling" branch can run.
        try {
            JSONObject object = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA, ""));
            title = object.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String alert = bundle.getString(JPushInterface.EXTRA_ALERT);
        final String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        final String extrasJsonString = bundle.getString(JPushInterface.EXTRA_EXTRA);

        DebugLog.log("极光==alert内容："+ alert);
        DebugLog.log("极光==message内容："+ msg);
        DebugLog.log("极光==extra内容："+ extrasJsonString);
        // Unlike the notification paths, the message body, not the alert, is stored as
        // PushPayload.alert.
        PushPayload.alert=msg;
        PushPayload.extra=extrasJsonString;

        final Map<String, String> extras = JsonUtils.parseMap(extrasJsonString);

        if (null != msg && msg.equals("Calling")) {
            if (!KeepAliveService.isServiceRunning(context, KeepAliveService.SERVICE_CLASS_NAME)) {
                KeepAliveService.startServerFromJson(context, msg, extrasJsonString);
            } else {
                KeepAliveService.startServerFromMap(context, extras);
            }
        } else if ("系统通知".equals(title)) {
            MyApp appContext = MyApp.getInstance();
            appContext.fetchFamilyMessages();
        } else if ("情景控制结果返回".equals(title)) {
            try {
                JSONObject object = new JSONObject(bundle.getString(JPushInterface.EXTRA_MESSAGE));
                int countForGateway = object.getInt("countForGateway");
                int countSuccess = object.getInt("countSuccess");
                String sceneName = object.getString("sceneName");
                String nameGateway = object.getString("nameGateway");

                // For example, 5 devices on the gateway with 3 successes gives 2 failures; the
                // toast shows only when that count is positive and the app has a listener
                // registered.
                int failedCount = countForGateway - countSuccess;
                MyApp appContext = MyApp.getInstance();
                if (appContext.hasListener && failedCount > 0) {
                    Toast toast = Toast.makeText(context, sceneName + ":" + nameGateway + "," + failedCount + context.getString(R.string.sbkzsb), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("被迫下线通知".equals(title)) {
            MyApp appContext = MyApp.getInstance();
            String token = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            // Nothing happens when no session token exists, when the pushed token is null, or when
            // it equals the current one.
            if (appContext.currentData != null && appContext.currentData.getToken() != null) {
                if (token != null && !appContext.currentData.getToken().equals(token)) {
                    int tokenLength = appContext.currentData.getToken().length();
                    // the last 13 characters of a token are compared as a timestamp
                    long newerBy = Long.valueOf(token.substring(token.length() - 13)) - Long.valueOf(appContext.currentData.getToken().substring(tokenLength - 13));
                    // For example, suffixes 0000000000500 against 0000000000200 give 300, so the
                    // pushed token is newer and this device logs out; an older or equal suffix is
                    // ignored. Both tokens need at least 13 characters for the substring calls.
                    if (newerBy > 0) {
                        if (KeepAliveService.isServiceRunning(context, KeepAliveService.SERVICE_CLASS_NAME)) {
                            CallConfig.setServiceDisabled(context, true);
                            KeepAliveService.stopRequestServer(context);
                        }
                        JPushInterface.setTags(context, new HashSet<String>(), null);
                        JPushInterface.stopPush(appContext);
                        // The token is blanked before saving, so the persisted session no longer
                        // holds it; the relogin message with what 11 is only posted once the app
                        // reports it is initialized.
                        appContext.currentData.setToken("");
                        SessionStore.saveCurrentData(context, appContext.currentData);
                        if (appContext.isInitialized) {
                            appContext.reLoginHandler.sendEmptyMessage(11);
                        }
                    }
                }
            }
        } else if ("网关主动上报设备状态".equals(title)) {

            MyApp appContext = MyApp.getInstance();
            // A missing precondition (no listener, no current family, no result handler, or an
            // unparsable message) returns silently without changing any device.
            if (!appContext.hasListener)
                return;
            FamilyDetail fd = FamilyStore.getInstance(context).getCurrentFamily();
            if (fd == null) {
                return;
            }
            Handler h = appContext.resultHandler;
            if (h == null) {
                return;
            }
            int idCtrl;
            int state;
            try {
                JSONObject object = new JSONObject(bundle.getString(JPushInterface.EXTRA_MESSAGE));
                idCtrl = object.getInt("idCtrl");
                state = object.getInt("state");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The break leaves only the inner loop, so every group is scanned, and each group
            // holding a device with this idCtrl gets updated and posts its own what-0 message.
            for (DeviceGroup dg : fd.deviceGroupList) {
                List<Device> deviceList = dg.deviceList;
                for (Device d : deviceList) {
                    if (d.getIdCtrl() == idCtrl) {
                        d.setState(state);
                        Message message = h.obtainMessage();
                        message.what = 0;
                        h.sendMessage(message);
                        break;
                    }
                }
            }
        }
    }


}

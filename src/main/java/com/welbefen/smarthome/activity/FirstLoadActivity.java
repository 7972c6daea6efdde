/*
 * Checks on launch for the phone-state and external-storage permissions and goes straight to login
 * if both are held; otherwise it asks for them through EasyPermissions. The system's answer comes
 * into onRequestPermissionsResult, which hands it to permissionCallback. That callback either
 * moves on to login or asks again, and when a permission is permanently denied it opens a dialog
 * that leads to the app's settings page. Coming back from that page lands in onActivityResult,
 * which checks both permissions again. Before login starts, goToLogin reads a tapped push
 * notification from the launch intent into PushPayload's static fields.
 */
package com.welbefen.smarthome.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import cn.jpush.android.api.JPushInterface;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.push.PushPayload;
import com.welbefen.smarthome.utlis.DebugLog;
import com.welbefen.smarthome.utlis.PrefsUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Welcome screen: asks for the phone and storage permissions, then opens login.
 */
public class FirstLoadActivity extends Activity implements EasyPermissions.RationaleCallbacks {

    /**
     * Set in onCreate and used by goToLogin as the context of the login intent.
     */
    private FirstLoadActivity self;

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    /**
     * Finishes the welcome screen; onRationaleAccepted() leaves it open.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        finish();
    }

    /**
     * Receives the results that onRequestPermissionsResult forwards through EasyPermissions; it is
     * an anonymous object, so it reaches the activity through getSelf().
     */
    EasyPermissions.PermissionCallbacks permissionCallback = new EasyPermissions.PermissionCallbacks() {
        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            // A permanent denial can no longer be asked for, so the user is sent to the app's
            // settings page; the return from there is handled in onActivityResult under
            // DEFAULT_SETTINGS_REQ_CODE.
            if (EasyPermissions.somePermissionPermanentlyDenied(getSelf(), perms)) {
                new AppSettingsDialog.Builder(getSelf())
                        .setTitle(R.string.perm_note_title)
                        .setRationale(R.string.perm_note_app_all_setting)
                        .build()
                        .show();
            } else {
                // asked again, with the note that they are needed
                EasyPermissions.requestPermissions(getSelf(), getString(R.string.perm_note_app_all), 0, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            // Two permissions are requested, so fewer than two granted in one result means one is
            // still missing, and that one is handled in onPermissionsDenied.
            if (perms.size() < 2)
                return;
            goToLogin();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
                grantResults) {

        }
    };

    /**
     * Reads the push payload first, so PushPayload is filled before the login screen starts;
     * finish() then takes this screen off the back stack.
     */
    private void goToLogin()
    {
        handlePushIntent();
        Intent intent = new Intent();
        intent.setClass(self, MloginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Back from the app page of the system settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the settings dialog is handled here; both permissions are checked
        // again because the user may have changed either one.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                goToLogin();
            } else {
                // Result code 0 (cancelled) closes the app's entry screen; any other code shows
                // the settings dialog again.
                if (resultCode == 0) {
                    this.finish();
                } else {
                    new AppSettingsDialog.Builder(this)
                            .setTitle(R.string.perm_note_title)
                            .setRationale(R.string.perm_note_app_all_setting)
                            .build()
                            .show();
                }
            }
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forstload);
        self = this;
        PrefsUtils.getPrefBoolean(this, "ISFIRSTLOAD");
        // With both permissions already held, no prompt is shown and the screen passes straight
        // through.
        if (EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            goToLogin();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.perm_note_app_all), 0, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, EasyPermissions never calls permissionCallback and the screen
        // stays waiting.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Takes the payload of a tapped push notification from the launch intent.
     */
    private void handlePushIntent() {
        DebugLog.log("极光==点击");
        String data = null;
        // The payload is looked for first as the intent's data URI, and then as the
        // "JMessageExtra" extra only when the URI gave nothing.
        if (getIntent().getData() != null) {
            data = getIntent().getData().toString();
            DebugLog.log("极光=="+"华为平台" + data);
        } else {
            DebugLog.log("极光=="+"华为平台 null");

        }
        if (TextUtils.isEmpty(data) && getIntent().getExtras() != null) {
            data = getIntent().getExtras().getString("JMessageExtra");
            DebugLog.log("极光=="+"fcm平台 " + data);
        } else {
            DebugLog.log("极光=="+"fcm平台 null");
        }
        Log.w("极光推送点击", "极光==data==" + data);
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            DebugLog.log("极光==赋值开始");
            // Malformed JSON goes to the catch block and leaves PushPayload unchanged; missing
            // keys give "" or 0 from the opt methods.
            JSONObject json = new JSONObject(data);
            String msgId = json.optString("msg_id");
            // Narrowed to byte to match the parameter type of reportNotificationOpened.
            byte romType = (byte) json.optInt("rom_type");
            json.optString("n_title");
            String content = json.optString("n_content");
            String extras = json.optString("n_extras");
            // Static fields that the following screens read, so they hold the last tapped
            // notification.
            PushPayload.alert = content;
            PushPayload.extra = extras;
            DebugLog.log("极光==赋值结束=="+content+"-----"+extras);
            // reports the notification as opened
            JPushInterface.reportNotificationOpened(this, msgId, romType);
            DebugLog.log("极光==赋值回调");
        } catch (JSONException e) {
            DebugLog.log("极光==异常");
            Log.w("极光推送点击", "parse notification error");
        }
    }

    /**
     * Inside the anonymous callback `this` is the callback, so the outer instance is returned
     * explicitly.
     */
    private Activity getSelf() {
        return FirstLoadActivity.this;
    }
}

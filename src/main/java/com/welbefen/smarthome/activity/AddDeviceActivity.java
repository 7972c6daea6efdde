/*
 * Takes a 16-character device id, typed with grouping spaces or filled in from a QR scan, and
 * either registers a new device or replaces the id of an existing one. In add mode the id is sent
 * to getDeviceType. The reply, together with characters 2 to 5 of the id, chooses which follow-up
 * screen finishes the setup. In change mode changeDeviceID is posted, and on success the device
 * object held in app.families receives the new id. The header's right button validates the input
 * and sends the request, resultHandler handles the reply, and onActivityResult closes this screen
 * when a follow-up screen reports back.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.scan.CaptureActivity;
import com.welbefen.smarthome.utlis.DeviceCatalog;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.SpacedTextFormatter;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: AddDeviceActivity
 * @Description: adds a device, or replaces a device's id (change mode)
 */
public class AddDeviceActivity extends Activity {
    /**
     * Lets the inner listeners and the handler pass this activity as a Context without writing
     * AddDeviceActivity.this.
     */
    private AddDeviceActivity self;
    private HeaderLayout headerLayout;
    private EditText deviceIdInput;
    /**
     * The normalized id is set by the next listener before any request is sent, and resultHandler
     * reads it again when the reply arrives, so the reply is applied to the id that was sent.
     */
    private String deviceId;
    public int gatewayIndex;
    public int houseIndex;
    public int deviceIndex;
    /**
     * Read from the isChange extra. When true, device is the entry being edited and the right
     * button saves instead of moving on.
     */
    private boolean changeMode;
    public CustomProgress progressDialog;
    private MyApp app;
    /**
     * Set only in change mode. It is the object taken from app.families, so setIdDevice in
     * resultHandler updates the shared list directly.
     */
    private Device device;

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        if (arg1 == 1 || arg1 == 3) {
            setResult(3);
            finish();
        } else if (arg1 == 2) {
            String str = arg2.getStringExtra("idScan");
            deviceIdInput.setText(str.toUpperCase());// scanned letters in upper case
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_device);

        self = this;
        // These extras are indexes into app.families and its nested lists, not server ids. -1 means
        // the caller did not pass one.
        houseIndex = getIntent().getIntExtra("house", -1);
        gatewayIndex = getIntent().getIntExtra("gateway", -1);
        deviceIndex = getIntent().getIntExtra("device", -1);
        changeMode = getIntent().getBooleanExtra("isChange", false);
        app = (MyApp) getApplication();
        // With no families, every index lookup below would be out of range, so the screen closes
        // at once; the return keeps the rest of onCreate from running.
        if (app.families.size() == 0) {
            finish();
            return;
        }
        if (changeMode) {
            initChangeHeader(getResources().getString(R.string.thsb));
            // Change mode needs all three indexes to be valid. A missing extra leaves -1, and get
            // would then throw.
            device = app.families.get(houseIndex).gatewayList.get(gatewayIndex).deviceList.get(deviceIndex);
        } else {
            initAddHeader(getResources().getString(R.string.tjsb));
        }

        // deviceIdInput is assigned only here, so the click listener and the save and restore
        // callbacks depend on onCreate having reached this line.
        bindDeviceIdInput();
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog that is still showing, so its window does not outlive the activity when
        // the screen is destroyed during a request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        deviceIdInput.setText(savedInstanceState.getString("deviceId"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // without the grouping spaces
        outState.putString("deviceId", deviceIdInput.getText().toString().replace(" ", ""));
        outState.putInt("gateway", gatewayIndex);
        outState.putInt("house", houseIndex);
    }

    public class AddDeviceNextListener implements HeaderLayout.RightClickListener {
        @Override
        public void onClick(View v) {
            // without the grouping spaces
            deviceId = deviceIdInput.getText().toString().replace(" ", "").toUpperCase();
            String pattern;

            // Requires exactly 16 letters or digits. Input "ab12 cd34 ef56 7890" becomes
            // "AB12CD34EF567890" once the spaces are stripped and the letters upper-cased, and it
            // matches. Fifteen characters, or any dash, fails, and then only the toast is shown.
            pattern = "^[A-Z0-9]{16}$";
            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(deviceId);
            boolean isMatch = matcher.matches();
            if (!isMatch) {
                Toast toast = Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.wgmxztwo),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            } else {
                if (changeMode) {
                    // replace the bound id
                    String data = "username=" + app.currentData.getUsername()
                            + "&reqToken=" + app.currentData.getToken();
                    // The old id comes from the stored device object and names the record the new
                    // id replaces.
                    data += "&idDevice=" + deviceId;
                    data += "&oldIdDevice=" + device.getIdDevice();
                    progressDialog = CustomProgress.create(self, getResources()
                            .getString(R.string.thsbz), false, null);
                    // The 1 here matches case 1 in resultHandler, which applies the new id
                    // locally.
                    new HttpPoster().enqueue(resultHandler, "changeDeviceID", data, 1);
                } else {
                    // add: ask the server for the device type
                    progressDialog = CustomProgress.create(self, getResources()
                            .getString(R.string.hqsblx), false, null);
                    // This request passes no what value; the type reply is read by case 0 of
                    // resultHandler.
                    new HttpPoster().sendWithBody(resultHandler, "getDeviceType",
                            "idDevice=" + deviceId);
                }
            }
        }
    }

    /**
     * Closes without calling setResult, so the caller gets the default canceled result.
     */
    public class AddDeviceBackListener implements HeaderLayout.LeftClickListener {
        @Override
        public void onClick() {
            finish();
        }
    }


    /**
     * @return void
     * @Title: onScan
     * @Description: scans the device's QR code
     */
    public void onScan(View v) {
        // Request code 2. onActivityResult ignores request codes and treats result code 2 as a
        // scanned id.
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Both headers share the back listener and the next listener. Change mode labels the right
     * button with the save string, and add mode uses the next string.
     */
    public void initChangeHeader(String title) {
        headerLayout = findViewById(R.id.common_actionbar);
        headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
        headerLayout.setDefaultTitle(title);
        headerLayout.setRightButton(0, getResources().getString(R.string.save),
                new AddDeviceNextListener());
        headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
                "", new AddDeviceBackListener());
    }

    private void bindDeviceIdInput() {
        deviceIdInput = findViewById(R.id.et_device_id);
        // The input gets grouping spaces as the user types, which is why every reader of its text
        // strips spaces first.
        SpacedTextFormatter.addGroupingSpaces(deviceIdInput);
    }

    public void initAddHeader(String title) {
        headerLayout = findViewById(R.id.common_actionbar);
        headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
        headerLayout.setDefaultTitle(title);
        headerLayout.setRightButton(0, getResources().getString(R.string.xgmz_next),
                new AddDeviceNextListener());
        headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
                "", new AddDeviceBackListener());
    }

    /**
     * Created on the main thread during activity construction, so replies are handled on the main
     * looper. Each reply is parsed with Integer data and the progress dialog is closed. A failed
     * status shows the server message and returns before the switch on what is reached.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String jsonString = (String) msg.obj;
            Respones respones = app.jsonParser.parseResponse(jsonString, Integer.class);

            progressDialog.dismiss();
            if (!respones.getStatus()) {
                Toast toast = Toast.makeText(
                        getApplicationContext(),
                        respones.getMsg(),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            switch (msg.what) {
                case 0:
                    // the kind of device, read from its id, picks the next screen
                    if (!respones.getStatus()) {
                        Toast.makeText(self, respones.getMsg(),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("house", houseIndex);
                        intent.putExtra("gateway", gatewayIndex);
                        intent.putExtra("deviceId", deviceId);
                        intent.putExtra("deviceType", respones.getMsg());
                        // isCreat tells the follow-up screen that it is creating a device.
                        // deviceType is the reply's msg text, not its data.
                        intent.putExtra("isCreat", true);
                        // Characters 2 to 5 of the id pick the app type. For
                        // "AB12CD34EF567890" the key is "12CD".
                        switch (DeviceCatalog.getAppType(deviceId.substring(2, 6))) {
                            case 1:
                                // App types 1 and 4 unbox the response data as the channel count, so
                                // these replies must carry an integer.
                                intent.putExtra("channel", ((Integer) respones.getData()).intValue());
                                intent.setClass(self, AddDevice2Activity.class);
                                // Request code 1. A result code of 1 or 3 from the follow-up
                                // screen makes onActivityResult close this screen too.
                                startActivityForResult(intent, 1);
                                break;
                            case 2:
                                intent.setClass(self, AddDevice2Activity3.class);
                                startActivityForResult(intent, 1);
                                break;
                            case 3:
                                intent.setClass(self, AddDevice2Activity4.class);
                                startActivityForResult(intent, 1);
                                break;
                            case 4:
                                intent.putExtra("channel", ((Integer) respones.getData()).intValue());
                                intent.setClass(self, AddDevice2Activity5.class);
                                startActivityForResult(intent, 1);
                                break;
                            // An app type outside 1 to 4 leaves this screen open and shows an
                            // error toast.
                            default:
                                Toast.makeText(self, getString(R.string.lxyw), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 1:
                    // The shared device in app.families gets the new id before the screen closes,
                    // so the caller sees the change without reloading. Result 1 reports that the
                    // id was replaced.
                    device.setIdDevice(deviceId);
                    Toast toast = Toast.makeText(
                            getApplicationContext(),
                            respones.getMsg(),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    setResult(1);
                    finish();
                    break;
                default:
                    break;
            }

        }
    };

}

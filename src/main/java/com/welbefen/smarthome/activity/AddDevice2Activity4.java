/*
 * Edits or adds a six-key device on a gateway taken from the shared MyApp data, using the house
 * and gateway indexes in the intent. Each server call goes through HttpPoster.enqueue with a code,
 * and messageHandler handles the reply under the same code: 1 registers the device, 5 saves key
 * names after an add, 4 saves an edit, 3 deletes, and 6 loads key names. In add mode the first
 * submit registers the device, shows the key rows and sets result 1, and the second submit, with
 * the rows visible, saves the names and closes. In edit mode the rows are built at once and the
 * saved names are fetched. The change button opens AddDeviceActivity to replace the device.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.EquipmentInfo;
import com.welbefen.smarthome.entity.EquipmentList;
import com.welbefen.smarthome.entity.EquipmentRequest;
import com.welbefen.smarthome.entity.Gateway;
import com.welbefen.smarthome.entity.Rdata;
import com.welbefen.smarthome.entity.RedDevicePost;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.SpacedTextFormatter;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AddDevice2Activity4 extends Activity {
    private String username;
    private String token;
    /**
     * Id sent in every request. In edit mode it is reloaded from the device entry, and after a
     * replacement it is reloaded in onActivityResult.
     */
    private String deviceId;
    /**
     * Positions into app.families, its gatewayList and the gateway's deviceList; each is -1 when
     * its extra is missing.
     */
    private int houseIndex;
    private int gatewayIndex;
    private int deviceIndex;

    private EditText deviceNameEdit;
    private EditText deviceIdEdit;
    private LinearLayout channelLayout;
    /**
     * Six key-name fields built by addChannelViews. The array stays null until the rows exist, so
     * only submit paths that run with the rows shown read it.
     */
    private EditText[] channelEdits;
    private Toast toast;
    private HeaderLayout header;
    private CustomProgress progress;
    /**
     * True in add mode (extra isCreat). It picks the title bar and the submit branch, and decides
     * whether the rows start hidden.
     */
    private boolean isCreate;
    private String deviceType;
    private EditText typeEdit;
    private MyApp app;
    /**
     * Gateway object from the app-wide data, so adds, renames and removals here change the shared
     * device list directly.
     */
    Gateway gateway;
    private Button changeButton;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so it runs
     * on that looper and reply handling can touch views.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every reply closes the spinner first, whether or not it succeeded.
            dismissProgress();
            Respones respones = null;
            switch (msg.what) {
                case 1:
                    // The message is shown for both outcomes. On success the device is appended
                    // locally with state -1, the key rows appear and result 1 is set. The screen
                    // stays open so the next submit can save key names under code 5.
                    respones = app.jsonParser.parseResponse((String) msg.obj, Rdata.class);
                    showToast(respones.getMsg());
                    if (respones.getStatus()) {
                        gateway.deviceList.add(new Device(deviceId,
                                deviceNameEdit.getText().toString(), deviceType, -1));

                        channelLayout.setVisibility(View.VISIBLE);

                        addChannelViews();

                        setResult(1); // device added
                    }
                    break;
                case 3:
                    respones = app.jsonParser.parseResponse((String) msg.obj, String.class);
                    showToast(respones.getMsg());
                    if (respones.getStatus()) {
                        // A successful delete removes the entry at deviceIndex from the shared
                        // list and closes with result 4.
                        gateway.deviceList.remove(deviceIndex);
                        setResult(4);
                        finish();
                    }
                    break;
                case 4:
                    respones = app.jsonParser.parseResponse((String) msg.obj, String.class);
                    if (respones.getStatus()) {
                        // Once the server has saved, the local name is updated, and the caller gets
                        // result 3.
                        gateway.deviceList.get(deviceIndex).setNameDevice(deviceNameEdit.getText().toString());
                        setResult(3);
                        finish();
                    } else {
                        // On failure the screen stays open with the typed name so the save can be
                        // retried.
                        showToast(respones.getMsg());
                    }
                    break;

                case 5:
                    respones = app.jsonParser.parseResponse((String) msg.obj, String.class);
                    // Second step of an add: the device already exists, so success only closes,
                    // with the same result 1 that step one set.
                    if (respones.getStatus()) {
                        setResult(1);
                        finish();
                    } else {
                        showToast(respones.getMsg());
                    }
                    break;

                case 6:
                    // Data is parsed as a String array. A null or empty array leaves the default
                    // row texts untouched.
                    respones = app.jsonParser.parseResponse((String) msg.obj, String[].class);
                    if (respones.getStatus()) {
                        String[] items = (String[]) respones.getData();
                        if (items != null && items.length > 0) {
                            fillChannels(items);
                        }
                    } else {
                        showToast(respones.getMsg());
                    }
                    break;

            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            // AddDeviceActivity replaced the device: show its new id
            Device device = gateway.deviceList.get(deviceIndex);
            deviceId = device.getIdDevice();
            deviceIdEdit.setText(device.getIdDevice());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device4);

        // Callers must pass valid house and gateway positions, because the gateway lookup below
        // indexes with them directly.
        houseIndex = getIntent().getIntExtra("house", -1);
        gatewayIndex = getIntent().getIntExtra("gateway", -1);
        deviceIndex = getIntent().getIntExtra("device", -1);
        deviceId = getIntent().getStringExtra("deviceId");
        deviceType = getIntent().getStringExtra("deviceType");
        isCreate = getIntent().getBooleanExtra("isCreat", false);
        getIntent().getIntExtra("channel", -1);

        app = (MyApp) this.getApplication();
        // With no houses loaded there is no gateway to use, so the screen closes before the lists
        // are indexed; return keeps initViews from running.
        if (app.families.size() == 0) {
            finish();
            return;
        }

        username = app.currentData.getUsername();
        token = app.currentData.getToken();
        gateway = app.families.get(houseIndex).gatewayList.get(gatewayIndex);

        initViews();
    }


    @Override
    protected void onDestroy() {
        // Closes a spinner that is still showing when the activity goes away.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroy();
    }

    public void onSubmit(View v) {

        // The name must be 1 to 10 characters long: "Lamp" (4) passes, while an empty name or one
        // of 11 characters sets the field error and sends nothing.
        int length = deviceNameEdit.getText().toString().length();
        if (length > 10 || length == 0) {
            deviceNameEdit.setError(getString(R.string.xgsb_mzk));
            deviceNameEdit.requestFocus();
            return;
        }


        Gson gson = new Gson();
        if (isCreate) {
            // add mode
            if (channelLayout.getVisibility() == View.VISIBLE) {
                String[] keyNames = new String[6];
                boolean errorFlag = false;
                // All six fields are checked before returning, so every empty one gets an error
                // mark, not just the first.
                for (int i = 0; i < 6; i++) {
                    if (channelEdits[i].getText().toString().equals("")) {
                        errorFlag = true;
                        channelEdits[i].setError(getString(R.string.xgsb_mcwk) + "  ");
                    }
                    keyNames[i] = channelEdits[i].getText().toString();
                }

                if (errorFlag) {
                    return;
                }

                // Same body shape as the edit save; only the reply code differs, 5 here against 4
                // in edit mode.
                RedDevicePost redDevicePost = new RedDevicePost(token, username, deviceId, keyNames, deviceNameEdit.getText().toString());
                String post = gson.toJson(redDevicePost);
                progress = CustomProgress.create(this, getString(R.string.sczt), false, null);
                HttpPoster httpPoster = new HttpPoster();
                httpPoster.enqueue(messageHandler, "updateWIRMessAge", post, 5);
            } else {
                // First step of an add: a one-item EquipmentInfo list keyed by the field's id with
                // every space removed, sent with the gateway id and answered under code 1.
                EquipmentInfo equipmentInfo = new EquipmentInfo(deviceIdEdit.getText().toString().replace(" ", ""), deviceNameEdit.getText().toString(), "1", "");
                List<EquipmentInfo> equipmentInfoList = new ArrayList<EquipmentInfo>();
                equipmentInfoList.add(equipmentInfo);
                EquipmentList equipmentList = new EquipmentList(equipmentInfoList);
                EquipmentRequest equipmentRequest = new EquipmentRequest(token, username, gateway.getId(), equipmentList);
                String post = gson.toJson(equipmentRequest);
                progress = CustomProgress.create(this, getString(R.string.sczt), false, null);
                HttpPoster httpPoster = new HttpPoster();
                httpPoster.enqueue(messageHandler, "addDevice", post, 1);
            }

        } else {
            // Edit mode always has the rows, because initViews builds them, so the fields can be
            // read without a visibility check.
            String[] keyNames = new String[6];
            boolean errorFlag = false;
            for (int i = 0; i < 6; i++) {
                if (channelEdits[i].getText().toString().equals("")) {
                    errorFlag = true;
                    channelEdits[i].setError(getString(R.string.xgsb_mcwk) + "  ");
                }
                keyNames[i] = channelEdits[i].getText().toString();
            }

            if (errorFlag) {
                return;
            }


            RedDevicePost redDevicePost = new RedDevicePost(token, username, deviceId, keyNames, deviceNameEdit.getText().toString());
            String post = gson.toJson(redDevicePost);
            progress = CustomProgress.create(this, getString(R.string.zzbc), false, null);
            HttpPoster httpPoster = new HttpPoster();
            // Under code 4, success renames the local entry and closes with result 3.
            httpPoster.enqueue(messageHandler, "updateWIRMessAge", post, 4);


        }

    }

    private void initViews() {
        deviceNameEdit = findViewById(R.id.et_device_name);
        channelLayout = findViewById(R.id.lv_channel);
        deviceIdEdit = findViewById(R.id.et_device_id);
        SpacedTextFormatter.addGroupingSpaces(deviceIdEdit);
        typeEdit = findViewById(R.id.et_type_device);
        // The id field is display only; in edit mode it changes only through the replace flow.
        deviceIdEdit.setEnabled(false);

        if (isCreate) {

            // add mode: show the id and type passed in
            deviceIdEdit.setText(deviceId);
            typeEdit.setText(deviceType);


            initLeftHeader(getResources().getString(R.string.xgsb_tjsb));
        } else {
            channelLayout.setVisibility(View.VISIBLE);

            initDoubleHeader(getResources().getString(R.string.xgsb_xgsb));


            // Edit mode reads name, id and type from the shared device entry, overwriting deviceId
            // and deviceType, so those extras are not used here.
            Device device = gateway.deviceList.get(deviceIndex);

            deviceId = device.getIdDevice();

            deviceNameEdit.setText(device.getNameDevice());
            deviceIdEdit.setText(deviceId);

            deviceType = device.getTypeDevice();
            typeEdit.setText(deviceType);
            changeButton = findViewById(R.id.btn_change_device);
            changeButton.setVisibility(View.VISIBLE);
            changeButton.setOnClickListener(new ChangeDeviceListener());


            // Rows start with default texts; requestDeviceInfo then fills in the saved names when
            // the code 6 reply arrives.
            addChannelViews();
            requestDeviceInfo();
        }
    }

    void showToast(String text) {
        // The toast is created once, centred and moved 100 pixels down. Later calls only change
        // its text, so a new message replaces the shown one instead of queueing another toast.
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 100);
        } else {
            toast.setText(text);
        }

        toast.show();
    }


    public void requestDeviceInfo() {
        progress = CustomProgress.create(this, getString(R.string.xgsb_zzhqsbxx), false, null);
        // Form-style body of username, reqToken and idDevice; the reply is a String array handled
        // under code 6.
        String post = "username=" + app.currentData.getUsername()
                + "&reqToken="
                + app.currentData.getToken() + "&idDevice="
                + deviceId;
        HttpPoster httpPoster = new HttpPoster();
        httpPoster.enqueue(messageHandler,
                "getMsgForWIRMessAge", post, 6);
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    void addChannelViews() {
        // Rows are appended to channelLayout without clearing it, and the array is rebuilt on each
        // call, so this runs once per screen: from initViews in edit mode, or from the code 1
        // reply in add mode.
        channelEdits = new EditText[6];
        for (int i = 0; i < 6; i++) {
            View v = LayoutInflater.from(this)
                    .inflate(R.layout.item_device_channel, channelLayout,
                            false);

            channelEdits[i] = v.findViewById(R.id.tv_channel_name);
            // The first two rows are main keys, prefilled with the on and off strings and labelled
            // main_button 1 and 2.
            if (i < 2) {
                if (i == 0) {
                    channelEdits[i].setText(getString(R.string.on));
                }
                if (i == 1) {
                    channelEdits[i].setText(getString(R.string.off));
                }
                // main buttons
                TextView channel_number = v.findViewById(R.id.tv_channel_number);
                channel_number.setText(getResources().getString(R.string.main_button)+ (i+1) + ":");

            }else {
                // secondary buttons
                TextView channel_number = v.findViewById(R.id.tv_channel_number);
                // Rows 2 to 5 are numbered from 1: i=2 gives secend_button 1 and i=5 gives
                // secend_button 4.
                channel_number.setText(getResources().getString(R.string.secend_button)+ (i -1 ) + ":");

                channelEdits[i].setEnabled(true);

            }
            channelLayout.addView(v);
        }
    }

    /**
     * Title bar for add mode, with a back button only.
     */
    public void initLeftHeader(String title) {
        header = findViewById(R.id.common_actionbar);
        header.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
        header.setDefaultTitle(title);
        header.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
                ""+getResources().getString(R.string.syb), new BackListener());
    }


    /**
     * Copies the names in order into the rows and expects at most six items; rows past
     * items.length keep their current text.
     */
    private void fillChannels(String[] items) {
        for (int i = 0; i < items.length; i++) {
            channelEdits[i].setText(items[i] + "");
        }
    }


    /**
     * Back button: closes the screen.
     */
    public class BackListener implements HeaderLayout.LeftClickListener {

        @Override
        public void onClick() {
            finish();
        }
    }

    // replace-device button
    class ChangeDeviceListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A gateway state of 0 blocks replacement with a toast. Any other state opens
            // AddDeviceActivity with the same three indexes and isChange set.
            if (gateway.getState() == 0) {
                showToast(getResources().getString(R.string.wgbzx_wfth));
                return;
            }
            Intent intent = new Intent(AddDevice2Activity4.this, AddDeviceActivity.class);
            intent.putExtra("house", houseIndex);
            intent.putExtra("gateway", gatewayIndex);
            intent.putExtra("device", deviceIndex);
            intent.putExtra("isChange", true);
            // Request code 1; a result of 1 is read back in onActivityResult.
            startActivityForResult(intent, 1);

        }

    }

    /**
     * Delete button in edit mode: asks, then deletes the device.
     */
    class DeleteListener implements HeaderLayout.RightClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddDevice2Activity4.this);
            builder.setTitle(getResources().getString(R.string.qr));
            builder.setMessage(getResources().getString(R.string.qrscsb));
            builder.setPositiveButton(getResources().getString(R.string.xtxx_del_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Same body as requestDeviceInfo. The reply arrives under code 3,
                            // which removes the device locally and closes with result 4.
                            String post = "username=" + app.currentData.getUsername()
                                    + "&reqToken="
                                    + app.currentData.getToken() + "&idDevice="
                                    + deviceId;
                            HttpPoster httpPoster = new HttpPoster();
                            httpPoster.enqueue(messageHandler,
                                    "deleteDevice", post, 3);
                            progress = CustomProgress.create(AddDevice2Activity4.this, getResources().getString(R.string.sc), false, null);
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.xtxx_del_no), null);
            builder.show();
        }
    }


    /**
     * Title bar for edit mode, with delete and back buttons.
     */
    public void initDoubleHeader(String title) {
        header = findViewById(R.id.common_actionbar);
        header.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
        header.setDefaultTitle(title);
        header.setRightButton(R.mipmap.ico_delect, null, new DeleteListener());
        header.setLeftButton(
                R.drawable.base_action_bar_back_bg_selector, null, new BackListener());
    }


}

/*
 * An Android screen for adding a device to a gateway or editing an existing one, including which
 * scenes it is bound to. onCreate reads the intent extras, resolves the gateway from the shared
 * app.families list, and asks the server for the family's scene controls. In edit mode that reply
 * triggers a second request for the scenes the device already controls, which are then marked as
 * selected. Each request passes a code to enqueue that matches a case in handler, and handler
 * dismisses the progress dialog and updates the shared gateway device list.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.SceneControlGridAdapter;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.EquipmentInfo;
import com.welbefen.smarthome.entity.EquipmentList;
import com.welbefen.smarthome.entity.EquipmentRequest;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.entity.Gateway;
import com.welbefen.smarthome.entity.Rdata;
import com.welbefen.smarthome.entity.ScrenIdPost;
import com.welbefen.smarthome.entity.T_Scene;
import com.welbefen.smarthome.entity.T_SceneContrl;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.SpacedTextFormatter;
import com.welbefen.smarthome.utlis.ToastUtil;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddDevice2Activity3 extends Activity {

    /**
     * Holds this activity, set in readIntentData, so the inner listener classes can use it for
     * toasts and progress dialogs.
     */
    private AddDevice2Activity3 context;
    /**
     * Indices into app.families, its gatewayList and its deviceList. They are -1 when the extra is
     * absent.
     */
    private int houseIndex, gatewayIndex, deviceIndex;
    /**
     * The application object that owns families and the current login; username and token are
     * copied from it once in readIntentData.
     */
    private MyApp app;
    private String deviceId, deviceType;
    private String username, token;
    /**
     * True when adding a new device, from the "isCreat" extra; it picks the title bar, the button
     * text and what onSubmit sends.
     */
    private boolean creating;
    /**
     * Scene controls shown in the list.
     */
    List<T_SceneContrl> sceneControls = new ArrayList<>();
    /**
     * The same list object as app.families, not a copy.
     */
    ArrayList<FamilyDetail> houseList;
    /**
     * Resolved in onCreate; add, delete and rename change its deviceList in place, so the change
     * shows up in the shared app state.
     */
    Gateway gateway;
    /**
     * Scene id as a decimal string mapped to the same id, so selecting a scene twice keeps one
     * entry; onSubmit sorts the values, so insertion order does not affect the request.
     */
    Map<String, Integer> selectedScenes = new LinkedHashMap<>();
    private ExpandableListView contentList;
    /**
     * Adapter of contentList.
     */
    private SceneControlGridAdapter adapter;
    /**
     * Title bar.
     */
    private HeaderLayout headerLayout;
    /**
     * Device id, type and name fields.
     */
    private EditText deviceIdEdit, deviceTypeEdit, deviceNameEdit;
    /**
     * changeDeviceButton is looked up and shown only in edit mode and stays null when creating.
     */
    private Button deleteButton, changeDeviceButton;

    /**
     * Result of the replace-device screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 from the replace screen re-reads the entry at deviceIndex, so that screen
        // is expected to have replaced it in place. deviceId is updated so later delete and bind
        // requests use the new id. The request code is not checked.
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
                Device newDevice = gateway.deviceList.get(deviceIndex);
                deviceId = newDevice.getIdDevice();
                deviceIdEdit.setText(newDevice.getIdDevice());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device3);
        readIntentData();
        // readIntentData must run first because it sets app and the indices; a missing house or
        // gateway extra leaves -1 here and get throws.
        gateway = app.families.get(houseIndex).gatewayList.get(gatewayIndex);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing when the activity closes before a reply arrives.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Submit button: adds the device, then binds the chosen scenes.
     */
    public void onSubmit(View view) {
        // The name must be 1 to 10 characters; an empty or 11-character name sets the error and
        // sends nothing.
        if (deviceNameEdit.getText().toString().length() > 10 || deviceNameEdit.getText().toString().length() == 0) {
            deviceNameEdit.setError(getString(R.string.xgsb_mzk));
            deviceNameEdit.requestFocus();
            return;
        }
        // handler dismisses this dialog when the reply arrives.
        progressDialog = CustomProgress.create(context, getString(R.string.sczt), false, null);
        if (creating) {
            // In create mode a visible list means the add already succeeded, because handler case
            // 1 shows it; a second press then binds scenes instead of adding the device again.
            if (contentList.getVisibility() == View.VISIBLE) {
                // Copies the selected ids into an array and sorts it, e.g. selections 7, 3, 12 are
                // sent as 3, 7, 12.
                int[] sceneIds = new int[selectedScenes.size()];
                int i = 0;
                for (String key : selectedScenes.keySet()) {
                    sceneIds[i] = selectedScenes.get(key);
                    i++;
                }
                sceneIds = sortAscending(sceneIds);
                // Spaces are stripped because SpacedTextFormatter inserts grouping spaces into the
                // displayed id.
                ScrenIdPost reqData = new ScrenIdPost(token, username, deviceIdEdit.getText().toString().replace(" ", ""), sceneIds, deviceNameEdit.getText().toString());
                String param = app.jsonParser.toJson(reqData);
                HttpPoster poster = new HttpPoster();
                // Only this bind request sets a 31000 ms timeout; the other requests keep
                // HttpPoster's default.
                poster.setTimeoutMillis(31000);
                poster.enqueue(handler, "updateScenePanelMsg", param, 6);
            } else {
                List<EquipmentInfo> list = new ArrayList<EquipmentInfo>();
                // Sends a one-element device list for this gateway.
                list.add(new EquipmentInfo(deviceIdEdit.getText().toString().replace(" ", ""), deviceNameEdit.getText().toString(), "1", ""));
                EquipmentList equipmentList = new EquipmentList(list);
                EquipmentRequest request = new EquipmentRequest(token, username, gateway.getId(), equipmentList);
                String param = app.jsonParser.toJson(request);
                HttpPoster poster = new HttpPoster();
                poster.enqueue(handler, "addDevice", param, 1);
            }
        } else {
            // Edit mode always sends the bind request; the new name travels in the same
            // ScrenIdPost, so renaming and rebinding are one call.
            int[] sceneIds = new int[selectedScenes.size()];
            int i = 0;
            for (String key : selectedScenes.keySet()) {
                sceneIds[i] = selectedScenes.get(key);
                i++;
            }
            sceneIds = sortAscending(sceneIds);
            ScrenIdPost reqData = new ScrenIdPost(token, username, deviceIdEdit.getText().toString().replace(" ", ""), sceneIds, deviceNameEdit.getText().toString());
            String param = app.jsonParser.toJson(reqData);
            HttpPoster poster = new HttpPoster();
            poster.enqueue(handler, "updateScenePanelMsg", param, 6);
        }
    }

    /**
     * Requests the ids of the scenes the device controls.
     */
    private void requestDeviceInfo() {
        String param = "username=" + app.currentData.getUsername();
        param += "&reqToken=" + app.currentData.getToken();
        param += "&idDevice=" + deviceId;
        // This replaces the dialog reference; the previous dialog was already dismissed by handler
        // before case 5 calls this method.
        progressDialog = CustomProgress.create(context, getResources().getString(R.string.xgsb_zzhqsbxx), false, null);
        HttpPoster poster = new HttpPoster();
        poster.enqueue(handler, "getMsgForScenePannel", param, 2);
    }

    /**
     * Reads the intent extras and creates the adapter.
     */
    private void readIntentData() {
        context = this;
        // Missing extras give -1 for the indices and null for the strings.
        houseIndex = getIntent().getIntExtra("house", -1);
        gatewayIndex = getIntent().getIntExtra("gateway", -1);
        deviceIndex = getIntent().getIntExtra("device", -1);
        deviceId = getIntent().getStringExtra("deviceId");
        deviceType = getIntent().getStringExtra("deviceType");
        creating = getIntent().getBooleanExtra("isCreat", false);
        app = (MyApp) getApplication();
        username = app.currentData.getUsername();
        token = app.currentData.getToken();
        houseList = app.families;
        // The adapter shares sceneControls, so handler fills that list and then calls
        // notifyDataSetChanged.
        adapter = new SceneControlGridAdapter(this, sceneControls, new SceneToggleListener());
    }

    /**
     * Sets up the views and shows the device.
     */
    private void initViews() {
        contentList = findViewById(R.id.elv_content);
        contentList.setOnItemClickListener(new ItemClickHandler());
        contentList.setGroupIndicator(null);
        contentList.setOnChildClickListener(new ChildClickHandler());
        contentList.setAdapter(adapter);
        deviceNameEdit = findViewById(R.id.et_device_name);
        deviceIdEdit = findViewById(R.id.et_device_id);
        SpacedTextFormatter.addGroupingSpaces(deviceIdEdit);
        deviceTypeEdit = findViewById(R.id.et_type_device);
        // The id cannot be typed; in edit mode it changes only through the replace screen.
        deviceIdEdit.setEnabled(false);
        deleteButton = findViewById(R.id.btn_del_device);
        // The scene controls are requested in both modes. The reply is handled on the main thread
        // after onCreate returns, so in edit mode deviceId has already been set from the device
        // list by then.
        requestSceneControlIds();
        if (creating) {
            deviceIdEdit.setText(deviceId);
            deviceTypeEdit.setText(deviceType);
            setAddTitleBar(getResources().getString(R.string.xgsb_tjsb));
            deleteButton.setText(getResources().getString(R.string.tjsb_tj));
            // In create mode the scene list stays hidden until the add succeeds.
            contentList.setVisibility(View.GONE);
        } else {
            setEditTitleBar(getResources().getString(R.string.xgsb_xgsb));
            contentList.setVisibility(View.VISIBLE);
            deleteButton.setText(getResources().getString(R.string.tjsb_bc));
            // Edit mode needs a valid deviceIndex, otherwise get throws.
            Device device = gateway.deviceList.get(deviceIndex);
            deviceId = device.getIdDevice();
            changeDeviceButton = findViewById(R.id.btn_change_device);
            changeDeviceButton.setVisibility(View.VISIBLE);
            changeDeviceButton.setOnClickListener(new ChangeDeviceClickListener());
            deviceType = device.getTypeDevice();
            deviceNameEdit.setText(device.getNameDevice());
            deviceIdEdit.setText(device.getIdDevice());
            deviceTypeEdit.setText(deviceType);
        }
    }

    /**
     * Requests the family's scene controls.
     */
    public void requestSceneControlIds() {
        progressDialog = CustomProgress.create(AddDevice2Activity3.this, AddDevice2Activity3.this.getResources().getString(R.string.qsh), false, null);
        String param = "username=" + app.currentData.getUsername();
        param += "&reqToken=" + app.currentData.getToken();
        // houseIndex indexes the same list as in onCreate.
        param += "&idFamily=" + houseList.get(houseIndex).getId();
        HttpPoster httpPoster = new HttpPoster();
        httpPoster.enqueue(handler, "getSceneControlID", param, 5);
    }

    /**
     * Back button: closes with result 1.
     */
    public class BackClickListener implements HeaderLayout.LeftClickListener {
        @Override
        public void onClick() {
            // Back returns result 1 in both modes.
            setResult(1);
            finish();
        }
    }

    /**
     * Title bar for editing a device.
     */
    public void setEditTitleBar(String title) {
        headerLayout = findViewById(R.id.common_actionbar);
        headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
        headerLayout.setDefaultTitle(title);
        // Only the edit title bar gets the delete button.
        headerLayout.setRightButton(R.mipmap.ico_delect, null, new DeleteClickListener());
        headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, null, new BackClickListener());
    }

    /**
     * Title bar for adding a device.
     */
    public void setAddTitleBar(String title) {
        headerLayout = findViewById(R.id.common_actionbar);
        headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
        headerLayout.setDefaultTitle(title);
        headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, "" + getResources().getString(R.string.syb), new BackClickListener());
    }

    private CustomProgress progressDialog;

    /**
     * Delete button: asks, then deletes the device.
     */
    class DeleteClickListener implements HeaderLayout.RightClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddDevice2Activity3.this);
            builder.setTitle(AddDevice2Activity3.this.getResources().getString(R.string.qr));
            builder.setMessage(AddDevice2Activity3.this.getResources().getString(R.string.qrscsb));
            builder.setPositiveButton(AddDevice2Activity3.this.getResources().getString(R.string.xtxx_del_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String param = "username=" + app.currentData.getUsername();
                    param += "&reqToken=" + app.currentData.getToken();
                    // deviceId includes any replacement made through onActivityResult.
                    param += "&idDevice=" + deviceId;
                    HttpPoster poster = new HttpPoster();
                    poster.enqueue(handler, "deleteDevice", param, 3);
                    progressDialog = CustomProgress.create(context, AddDevice2Activity3.this.getResources().getString(R.string.sc), false, null);
                }
            });
            builder.setNegativeButton(AddDevice2Activity3.this.getResources().getString(R.string.xtxx_del_no), null);
            builder.show();
        }
    }

    class ItemClickHandler implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    /**
     * Returning false leaves child clicks unconsumed.
     */
    class ChildClickHandler implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            return false;
        }
    }


    /**
     * Handles the server replies.
     */
    public Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Every reply first dismisses whichever dialog is current.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case 1:          // device added
                    Respones<Rdata> res = app.jsonParser.parseResponse((String) msg.obj, Rdata.class);
                    ToastUtil.show(context, res.getMsg());
                    if (res.getStatus()) {
                        // The new Device uses the deviceId from the intent and the typed name.
                        // Showing the list switches the next onSubmit to the bind request.
                        gateway.deviceList.add(new Device(deviceId, deviceNameEdit.getText().toString(), deviceType, -1));
                        contentList.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:         // scenes the device controls
                    Respones<Integer[]> res2 = app.jsonParser.parseResponse((String) msg.obj, Integer[].class);
                    if (res2.getStatus()) {
                        Integer[] sceneIds = res2.getData();
                        // Each returned id is looked up in every control's scenes; a match sets
                        // state 1 and records the id. The break only leaves the current control,
                        // so an id present in controls 0 and 2 is marked in both but stored once
                        // in selectedScenes.
                        if (sceneIds != null && sceneIds.length > 0) {
                            for (int i = 0; i < sceneIds.length; i++) {
                                for (int j = 0; j < sceneControls.size(); j++) {
                                    List<T_Scene> scenes = sceneControls.get(j).getScenes();
                                    if (scenes == null || scenes.size() == 0) {
                                        continue;
                                    }
                                    for (int k = 0; k < sceneControls.get(j).getScenes().size(); k++) {
                                        if (sceneIds[i] == scenes.get(k).getIdScene()) {
                                            sceneControls.get(j).getScenes().get(k).setState(1);
                                            selectedScenes.put("" + sceneIds[i], sceneIds[i]);
                                            break;
                                        }
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtil.show(context, res2.getMsg());
                    }
                    break;
                case 3:             // device deleted
                    Respones<String> res3 = app.jsonParser.parseResponse((String) msg.obj, String.class);
                    ToastUtil.show(context, res3.getMsg());
                    if (res3.getStatus()) {
                        // Removes the entry at deviceIndex and returns result 4 to the caller.
                        gateway.deviceList.remove(deviceIndex);
                        setResult(4);
                        finish();
                    }
                    break;
                case 4:             // device renamed (no request here uses code 4)
                    // Renames the local entry and returns result 3.
                    gateway.deviceList.get(deviceIndex).setNameDevice(deviceNameEdit.getText().toString());
                    setResult(3);
                    finish();
                    break;
                case 5:             // the family's scene controls
                    Respones<T_SceneContrl[]> res5 = app.jsonParser.parseResponse((String) msg.obj, T_SceneContrl[].class);
                    // On success the controls are appended and the device's scenes are requested
                    // only in edit mode, after the controls exist to be matched. An empty list
                    // shows the server message. A failed status shows nothing and skips the second
                    // request.
                    if (res5.getStatus()) {
                        T_SceneContrl[] data = res5.getData();
                        if (data != null && data.length > 0) {
                            for (int i = 0; i < data.length; i++) {
                                sceneControls.add(data[i]);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.show(context, res5.getMsg());
                        }
                        if (!creating) {
                            requestDeviceInfo();
                        }
                    }
                    break;
                case 6:             // scenes bound
                    Respones<String> res6 = app.jsonParser.parseResponse((String) msg.obj, String.class);
                    ToastUtil.show(context, res6.getMsg());
                    if (res6.getStatus()) {
                        // A successful bind closes with result 1.
                        setResult(1);
                        finish();
                    }
                    break;
            }
        };
    };

    /**
     * Opens the replace-device screen.
     */
    class ChangeDeviceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A gateway with state 0 blocks replacement and shows a toast.
            if (gateway.getState() == 0) {
                ToastUtil.show(context, getResources().getString(R.string.wgbzx_wfth));
                return;
            }
            Intent intent = new Intent(AddDevice2Activity3.this, AddDeviceActivity.class);
            intent.putExtra("house", houseIndex);
            intent.putExtra("gateway", gatewayIndex);
            intent.putExtra("device", deviceIndex);
            // Passes the same indices so the replace screen can update that entry; its result
            // arrives in onActivityResult.
            intent.putExtra("isChange", true);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Selects or clears a scene.
     */
    class SceneToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The adapter tags each scene view with its T_Scene; state 0 means not selected and 1
            // means selected.
            T_Scene scene = (T_Scene) v.getTag();
            if (scene.getState() == 0) {
                // Refuses once 32 scenes are selected, so at most 32 ids are ever sent.
                if (selectedScenes.size() > 31) {
                    ToastUtil.show(context, getString(R.string.qjmbzd));
                    return;
                }
                scene.setState(1);
                v.setSelected(true);
                selectedScenes.put("" + scene.getIdScene(), scene.getIdScene());
            } else {
                scene.setState(0);
                v.setSelected(false);
                selectedScenes.remove("" + scene.getIdScene());
            }
        }
    }

    /**
     * Bubble sort in place that returns the same array; e.g. [12, 3, 7] becomes [3, 12, 7], then
     * [3, 7, 12] in the first pass. Arrays of length 0 or 1 skip the loop.
     */
    public int[] sortAscending(int[] input) {
        for (int i = 0; i < input.length - 1; i++) {
            for (int j = 0; j < input.length - i - 1; j++) {
                if (input[j] > input[j + 1]) {
                    int temp = input[j];
                    input[j] = input[j + 1];
                    input[j + 1] = temp;
                }
            }
        }
        return input;
    }

}

/*
 * Creates a device group from devices the user ticks, or edits an existing group: renaming it,
 * deleting it, or opening AddDeviceToGroupActivity to add or remove members. loadDevices requests
 * a device list, and case 0 of resultHandler fills deviceList and installs an adapter. onSubmit
 * posts a create or rename request, and the delete dialog posts deleteGroup. Cases 1 to 3 of the
 * handler apply each successful result to the shared app.families data and then close with result
 * 4. In edit mode, onCreate must run loadDevices before bindViews, because loadDevices builds the
 * adapter that bindViews attaches.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.DeviceSetAdapter;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.DeviceChannelRef;
import com.welbefen.smarthome.entity.DeviceGroup;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.entity.GroupRequest;
import com.welbefen.smarthome.entity.SceneGroup;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceGroupActivity extends Activity {
    private EditText groupNameInput;
    private ListView deviceListView;
    private TextView listTitleView;
    private TextView addDeviceView;// adds devices to the group
    private TextView deleteDeviceView;// removes devices from the group

    private MyApp app;
    /**
     * Read from the isCreat extra. It chooses between create mode (a checkbox list of ungrouped
     * devices) and edit mode (the group's devices, rename and delete).
     */
    private boolean isCreate;
    List<FamilyDetail> houseList;
    DeviceSetAdapter adapter;
    /**
     * In edit mode this is the group's own list inside app.families, so refilling it in case 0
     * changes the shared group. In create mode it is a new list built from the first reply.
     */
    ArrayList<Device> deviceList;
    private HeaderLayout headerLayout;
    /**
     * houseIndex and groupIndex index into houseList and its deviceGroupList, and they are -1 when
     * an extra is missing. Edit mode needs both to be valid; create mode needs houseIndex.
     */
    private int houseIndex = -1;
    private int groupIndex;
    public CustomProgress progressDialog;
    /**
     * Shared by showToast so that messages reuse a single toast.
     */
    public Toast toast;

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // Result 1 comes back after AddDeviceToGroupActivity changes the membership. The group's
        // devices are then fetched again.
        if (arg1 == 1) {
            loadDevices();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_device_group);
        app = (MyApp) getApplication();
        // houseList is app.families itself, not a copy. Adding, renaming or removing a group below
        // changes the shared data the calling screen reads.
        houseList = app.families;
        if (houseList.size() == 0) {
            finish();
            return;
        }
        houseIndex = this.getIntent().getIntExtra("house", -1);
        groupIndex = getIntent().getIntExtra("group", -1);
        isCreate = this.getIntent().getBooleanExtra("isCreat", false);
        if (isCreate) {
            initCreateHeader(getResources().getString(R.string.tjqyfz));
        } else {
            initEditHeader(getResources().getString(R.string.xgqyfz));
            // Taken before loadDevices, whose edit branch builds its adapter over this same list.
            deviceList = houseList.get(houseIndex).deviceGroupList.get(groupIndex).deviceList;
        }

        // loadDevices must run first. In edit mode it creates the adapter that bindViews attaches
        // to the list view, and reversing the two calls would attach null.
        loadDevices();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Create mode gathers the ticked devices into a JSON GroupRequest. Edit mode only renames the
     * group, because membership changes go through AddDeviceToGroupActivity.
     */
    public void onSubmit(View v) {
        String name = groupNameInput.getText().toString();
        if (name.equals("") || name == null) {
            showToast(getResources().getString(R.string.qsrfzmc));
            return;
        }
        if (isCreate) {
            ArrayList<DeviceChannelRef> devices = new ArrayList<DeviceChannelRef>();
            // Until the device list has loaded there is no adapter, and so no device to choose.
            boolean[] checked = adapter == null ? new boolean[0] : adapter.getChecked();
            // An empty array means there was nothing listed to choose from, which gets a different
            // message from a list where nothing was ticked.
            if (checked.length == 0) {
                showToast(getResources().getString(R.string.mywfzdsb));
                return;
            } else {
                // checked is indexed like deviceList. For checked [false, true, true], the second
                // and third devices become DeviceChannelRef entries holding their device and
                // channel ids.
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        devices.add(new DeviceChannelRef(deviceList.get(i).getIdDevice(), deviceList.get(i).getIdChannel()));
                    }
                }
                if (devices.size() == 0) {
                    showToast(getResources().getString(R.string.myxzsb));
                    return;
                }
            }
            // Unlike the other requests, this one is JSON serialized by Gson. The token and
            // username are set as fields on the request object rather than added to a form string.
            GroupRequest request = new GroupRequest(houseList.get(houseIndex).getId(), groupNameInput.getText().toString(), devices);
            request.req_token = app.currentData.getToken();
            request.username = app.currentData.getUsername();
            String data = new Gson().toJson(request);

            progressDialog = CustomProgress.create(this, getResources()
                    .getString(R.string.zztj), false, null);
            // The 1 matches case 1 of resultHandler, which appends the new group locally.
            new HttpPoster().enqueue(resultHandler, "addDeviceGroup", data, 1);
        } else {
            String data = "username=" + app.currentData.getUsername();
            data += "&reqToken=" + app.currentData.getToken();
            // The group's server id is looked up by index in the shared list.
            data += "&idGroup=" + houseList.get(houseIndex).deviceGroupList.get(groupIndex).getIdGroup();
            data += "&nameGroup=" + groupNameInput.getText().toString();

            progressDialog = CustomProgress.create(this, getResources()
                    .getString(R.string.zzbc), false, null);
            // The 2 matches case 2 of resultHandler, which renames the group locally.
            new HttpPoster().enqueue(resultHandler, "updateGroupName", data, 2);
        }

    }

    /**
     * Created on the main thread during activity construction. Case 0 handles the device list
     * requested by loadDevices. Cases 1, 2 and 3 match the what values passed to enqueue for
     * create, rename and delete. Each success in those three cases changes app.families, sets
     * result 4 and closes the screen; each failure shows the message and keeps the screen open.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Respones respones;

            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();
                    // The data is a Device array. On failure the current list and adapter stay as
                    // they were.
                    Respones listRespones = app.jsonParser.parseResponse((String) msg.obj, Device[].class);
                    if (listRespones.getStatus()) {
                        // In edit mode the group's list is cleared and refilled in place. In
                        // create mode the first reply builds a new list.
                        if (deviceList == null) {
                            deviceList = new ArrayList<Device>();
                        } else {
                            deviceList.clear();
                        }
                        Device[] array = (Device[]) listRespones.getData();
                        // A null array leaves the list empty, and a new adapter is still
                        // installed, so the view shows no rows.
                        if (array != null) {
                            for (Device device : array) {
                                deviceList.add(device);
                            }
                        }
                        // Create mode uses the checkbox-only style that the item click listener
                        // and getChecked in onSubmit work with. Edit mode uses the DEFAULT_CHANNEL
                        // style.
                        if (isCreate) {
                            adapter = new DeviceSetAdapter(getApplicationContext(), deviceList, DeviceSetAdapter.ItemStyle.ONLY_CHECKBOX);
                        } else {
                            adapter = new DeviceSetAdapter(getApplicationContext(), deviceList, DeviceSetAdapter.ItemStyle.DEFAULT_CHANNEL);
                        }
                        deviceListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        showToast(listRespones.getMsg());
                    }
                    break;
                case 1:
                    respones = app.jsonParser.parseResponse((String) msg.obj, Integer.class);
                    if (!respones.getStatus()) {
                        progressDialog.dismiss();
                        showToast(respones.getMsg());
                        break;
                    }
                    // The new group's id is the reply's integer data. The name is read from the
                    // input field at the moment the reply arrives.
                    houseList.get(houseIndex).deviceGroupList.add(new DeviceGroup(groupNameInput.getText().toString(), (Integer) respones.getData()));
                    // Result 4, used by all three success cases, tells the caller that its groups
                    // changed.
                    setResult(4);
                    progressDialog.dismiss();
                    finish();
                    break;
                case 2:
                    respones = app.jsonParser.parseResponse((String) msg.obj, Integer.class);
                    if (!respones.getStatus()) {
                        progressDialog.dismiss();
                        showToast(respones.getMsg());
                        break;
                    }
                    ArrayList<SceneGroup> sceneGroupsList = houseList.get(houseIndex).sceneGroupList;
                    ArrayList<DeviceGroup> deviceGroupList = houseList.get(houseIndex).deviceGroupList;
                    // A scene group with the same id is renamed as well, and the loop stops at the
                    // first match. With group ids [5, 9] and groupIndex 1, the scene group whose
                    // id is 9 gets the new name.
                    if (sceneGroupsList.size() > 0) {
                        for (int i = 0; i < sceneGroupsList.size(); i++) {
                            if (sceneGroupsList.get(i).getIdGroup() == deviceGroupList.get(groupIndex).getIdGroup()) {
                                sceneGroupsList.get(i).setNameGroup(groupNameInput.getText().toString());
                                break;
                            }
                        }
                    }
                    deviceGroupList.get(groupIndex).setName(groupNameInput.getText().toString());
                    setResult(4);
                    finish();
                    break;
                case 3:
                    respones = app.jsonParser.parseResponse((String) msg.obj, Integer.class);
                    if (!respones.getStatus()) {
                        progressDialog.dismiss();
                        showToast(respones.getMsg());
                        break;
                    }
                    // The matching scene group must be removed before groups.remove(groupIndex).
                    // The loop reads groups.get(groupIndex), and removing it first would compare
                    // against the next group's id.
                    ArrayList<SceneGroup> sceneGroups = houseList.get(houseIndex).sceneGroupList;
                    ArrayList<DeviceGroup> groups = houseList.get(houseIndex).deviceGroupList;
                    if (sceneGroups.size() > 0) {
                        for (int i = 0; i < sceneGroups.size(); i++) {
                            if (sceneGroups.get(i).getIdGroup() == groups.get(groupIndex).getIdGroup()) {
                                sceneGroups.remove(i);
                                break;
                            }
                        }
                    }
                    groups.remove(groupIndex);
                    setResult(4);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Create mode requests the devices that are not in any group of this family. Edit mode
     * requests this group's devices, and it first builds an adapter over the existing list so that
     * bindViews has one to attach before the reply arrives.
     */
    private void loadDevices() {
        // With no families there is no id to send, so no request is made.
        if (houseList.isEmpty()) {
            return;
        }
        String data = "username=" + app.currentData.getUsername();
        data += "&reqToken=" + app.currentData.getToken();
        if (isCreate) {
            data += "&idFamily=" + houseList.get(houseIndex).getId();
            progressDialog = CustomProgress.create(this, getResources()
                    .getString(R.string.zzhqxx), false, null);
            new HttpPoster().sendWithBody(resultHandler, "listNoGroupDevice", data);
        } else {
            adapter = new DeviceSetAdapter(this, deviceList, DeviceSetAdapter.ItemStyle.DEFAULT_CHANNEL);
            data += "&idGroup=" + houseList.get(houseIndex).deviceGroupList.get(groupIndex).getIdGroup();
            progressDialog = CustomProgress.create(this, getResources()
                    .getString(R.string.zzhqxx), true, null);
            new HttpPoster().sendWithBody(resultHandler, "getDevicefromGroup", data);
        }
    }

    private void bindViews() {
        groupNameInput = findViewById(R.id.et_group_name);
        deviceListView = findViewById(R.id.lv_device);
        listTitleView = findViewById(R.id.tv_list_name);
        if (isCreate) {
            // Only create mode makes rows selectable.
            deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The row's view holder is read from its tag. The toggled state is stored in
                    // the holder's checked array at the clicked position.
                    DeviceSetAdapter.DeviceViewHolder holder = (DeviceSetAdapter.DeviceViewHolder) view.getTag();
                    holder.checkBox.toggle();
                    holder.checked[position] = holder.checkBox.isChecked();
                }
            });
        } else {
            // Attaches the adapter that loadDevices already created over the group's list.
            deviceListView.setAdapter(adapter);
            addDeviceView = findViewById(R.id.tv_add_device);
            addDeviceView.setVisibility(View.VISIBLE);
            deleteDeviceView = findViewById(R.id.tv_del_device);
            deleteDeviceView.setVisibility(View.VISIBLE);
            listTitleView.setText(getResources().getString(R.string.cfzxdsb));
            // Fills in the current name, so a submit without edits sends the same name back.
            groupNameInput.setText(houseList.get(houseIndex).deviceGroupList.get(groupIndex).getName());
            addDeviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons open the same screen. The isAdd extra selects adding (true) or
                    // removing (false), and result 1 from that screen reloads the list.
                    Intent intent = new Intent(AddDeviceGroupActivity.this, AddDeviceToGroupActivity.class);
                    intent.putExtra("house", houseIndex);
                    intent.putExtra("group", groupIndex);
                    intent.putExtra("isAdd", true);
                    startActivityForResult(intent, 1);
                }
            });
            deleteDeviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddDeviceGroupActivity.this, AddDeviceToGroupActivity.class);
                    intent.putExtra("house", houseIndex);
                    intent.putExtra("group", groupIndex);
                    intent.putExtra("isAdd", false);
                    startActivityForResult(intent, 1);
                }
            });

        }
    }

    /**
     * Reuses one toast, so a new message replaces the text of the last one instead of queuing
     * another toast. The centered position with its offset is set only once, when the toast is
     * first created.
     */
    void showToast(String str) {
        if (toast == null) {
            toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 100);
        } else {
            toast.setText(str);
        }
        toast.show();
    }

    public void initEditHeader(String title) {
        headerLayout = findViewById(R.id.common_actionbar);
        headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
        headerLayout.setDefaultTitle(title);
        headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
                null, new AddDeviceGroupBackListener());
        // Edit mode alone gets a right button, the delete icon.
        headerLayout.setRightButton(R.mipmap.ico_delect,
                null, new DeleteGroupListener());
    }

    public void initCreateHeader(String title) {
        headerLayout = findViewById(R.id.common_actionbar);
        // The left-button-only style gives create mode no delete button.
        headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
        headerLayout.setDefaultTitle(title);
        headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
                null, new AddDeviceGroupBackListener());
    }

    /**
     * Asks for confirmation first. Only the positive button posts deleteGroup with what 3. The
     * negative button has no listener, so it only closes the dialog.
     */
    class DeleteGroupListener implements HeaderLayout.RightClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceGroupActivity.this);
            builder.setTitle(getResources().getString(R.string.qr));
            builder.setMessage(getResources().getString(R.string.qrsczgfz));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String data = "username=" + app.currentData.getUsername();
                            data += "&reqToken=" + app.currentData.getToken();
                            // The group id is read at the moment the button is pressed, from the
                            // shared list.
                            data += "&idGroup=" + houseList.get(houseIndex).deviceGroupList.get(groupIndex).getIdGroup();

                            progressDialog = CustomProgress.create(AddDeviceGroupActivity.this, getResources()
                                    .getString(R.string.sc), false, null);
                            new HttpPoster().enqueue(resultHandler, "deleteGroup", data, 3);
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.res_can),
                    null);
            builder.show();
        }
    }

    public class AddDeviceGroupBackListener implements HeaderLayout.LeftClickListener {
        @Override
        public void onClick() {
            // Closes without setting a result, so the caller gets the default canceled result.
            finish();
        }
    }
}

/*
 * Drives the add/edit screen of a wired switch. It finds the gateway and device through indices
 * into MyApp.families, creates or renames the device on the server, and tracks which panel is
 * bound to each channel. readIntentExtras must run before the other methods, since it sets the
 * indices, ids, token and gateway they use. All requests reply to the one handler, keyed by code:
 * 1 add, 2 bound panels, 3 delete, 4 rename, and 100 plus the channel number for unbind.
 * wiredPanels is keyed by 0-based channel; code 2 and activity results fill it, and unbind removes
 * entries one by one.
 */
package com.welbefen.smarthome.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.banner.MainView;
import com.welbefen.smarthome.entity.ChannelRequest;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.EquipmentInfo;
import com.welbefen.smarthome.entity.EquipmentList;
import com.welbefen.smarthome.entity.EquipmentRequest;
import com.welbefen.smarthome.entity.Gateway;
import com.welbefen.smarthome.entity.Rdata;
import com.welbefen.smarthome.entity.Wiredpanel;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.login.WeakReferenceHolder;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds or edits a wired switch and loads the panels bound to its channels.
 */

public class WiredSwitchEditPresenter extends WeakReferenceHolder<MainView> {
    /**
     * Count of channel rows, taken from the last decimal digit of the channel extra.
     */
    public int channelNumber;
    private MainView view;
    Gateway gateway;
    private String token;
    private String deviceType;
    private String userName;
    private String deviceId;
    private Context context;
    private MyApp app;
    /**
     * Keys are 0-based channel indices; an entry means that channel has a bound panel.
     */
    Map<Integer, Wiredpanel> wiredPanels = new HashMap<>();
    public int channel;
    /**
     * True in add mode. It is set from the intent and cleared after a successful add, which sends
     * the next save down the rename path.
     */
    private boolean creating;

    private int houseIndex;
    private int selectedChannel = 0;
    private int gatewayIndex;
    private int deviceIndex;
    private int familyId;

    public WiredSwitchEditPresenter(Context context) {
        this.context = context;
        app = MyApp.getInstance();
        view = (MainView) context;
    }

    public int getHouseCount() {
        return app.families.size();
    }

    public boolean isWiredPanelsEmpty() {
        return wiredPanels.isEmpty();
    }

    public void saveDevice() {
        ChannelRequest channelRequest;
        String json = null;
        // Add mode builds an EquipmentRequest for the gateway and is answered with code 1; edit
        // mode only renames and is answered with code 4.
        if (creating) {
            List<EquipmentInfo> equipmentList = new ArrayList<>();
            // Spaces are stripped from the device id text the view returns.
            equipmentList.add(new EquipmentInfo(view.getDeviceIdText().replace(" ", ""),
                    view.getDeviceName(),
                    "1", ""));
            EquipmentList equipments = new EquipmentList(equipmentList);
            EquipmentRequest equipmentRequest = new EquipmentRequest(token, userName, gateway.getId(), equipments);
            json = app.jsonParser.toJson(equipmentRequest);
            view.showProgress(context.getResources().getString(R.string.qsh));
            new HttpPoster().enqueue(handler, "addDevice", json, 1);
        } else {
            channelRequest = new ChannelRequest(token, userName, deviceId, view.getDeviceName(), new ArrayList<>());
            json = app.jsonParser.toJson(channelRequest);
            view.showProgress(context.getResources().getString(R.string.zzbc));
            new HttpPoster(30000).enqueue(handler, "updateOneDevMsg", json, 4);
        }
    }

    public void loadDeviceDetails() {
        if (creating) {
            // add mode
            view.showDeviceId(deviceId);
            view.showDeviceType(deviceType);
            view.setAddHeader(context.getResources().getString(R.string.xgsb_tjsb));
        } else {
            // edit mode: show the stored device
            view.setEditHeader(context.getResources().getString(R.string.xgsb_xgsb));
            view.showChannelRows(channelNumber);
            // In edit mode, the device's stored id and type replace the values read from the
            // intent.
            Device device = gateway.deviceList.get(deviceIndex);
            deviceId = device.getIdDevice();
            deviceType = device.getTypeDevice();
            view.showChangeButton();
            view.showDeviceName(device.getNameDevice());
            view.showDeviceId(deviceId);
            view.showDeviceType(deviceType);
            String params = "username=" + app.currentData.getUsername();
            params += "&reqToken=" + app.currentData.getToken();
            params += "&idDevice=" + deviceId;
            view.showProgress(context.getResources().getString(R.string.xgsb_zzhqsbxx));
            // The reply, code 2, fills wiredPanels and the channel rows.
            new HttpPoster().enqueue(handler, "listWiredSwitchChoosed", params, 2);
        }
    }

    public void setSelectedChannel(int channel) {
        selectedChannel = channel;
    }

    /**
     * The delete request is sent only when no channel has a bound panel. Otherwise the
     * progress display closes and an empty message is shown.
     */
    public void deleteDevice() {
        if (!wiredPanels.isEmpty()) {
            view.dismissProgress();
            view.showToast("");
        } else {
            String params = "username=" + app.currentData.getUsername();
            params += "&reqToken=" + app.currentData.getToken();
            params += "&idDevice=" + deviceId;
            new HttpPoster().enqueue(handler, "deleteDevice", params, 3);
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFamilyIdText() {
        // familyId is an int; appending "" gives its decimal text.
        return familyId + "";
    }

    public void openDeviceChange() {
        // A gateway with state 0 blocks replacing the device and only shows a message.
        if (gateway.getState() == 0) {
            view.showToast(context.getResources().getString(R.string.wgbzx_wfth));
        } else {
            Intent intent = new Intent();
            // The editor receives the same indices, so on return handleActivityResult can read the
            // replaced device from the list.
            intent.putExtra("house", houseIndex);
            intent.putExtra("gateway", gatewayIndex);
            intent.putExtra("device", deviceIndex);
            intent.putExtra("isChange", true);
            view.openDeviceEditor(intent);
        }
    }

    public String getPanelIdCtrl(Integer channel) {
        // Returns null when no panel is bound to that 0-based channel.
        if (wiredPanels.containsKey(channel))
            return wiredPanels.get(channel).getIdCtrl();
        return null;
    }

    public void readIntentExtras(Intent intent) {
        houseIndex = intent.getIntExtra("house", -1);
        gatewayIndex = intent.getIntExtra("gateway", -1);
        deviceIndex = intent.getIntExtra("device", -1);
        // A missing deviceId extra becomes the text "null", while the other string extras stay
        // null.
        deviceId = "" + intent.getStringExtra("deviceId");
        deviceType = intent.getStringExtra("deviceType");
        creating = intent.getBooleanExtra("isCreat", false);
        channel = intent.getIntExtra("channel", -1);
        // Only the last decimal digit counts: a channel extra of 13 gives 3 channel rows.
        channelNumber = channel % 10;
        // houseIndex and gatewayIndex must point to existing entries of the families and gateway
        // lists.
        familyId = app.families.get(houseIndex).getId();
        userName = app.currentData.getUsername();
        token = app.currentData.getToken();
        gateway = app.families.get(houseIndex).gatewayList.get(gatewayIndex);
    }

    /**
     * Result 2 stores the returned panel under selectedChannel, so setSelectedChannel must be
     * called before the selector is launched.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        switch (resultCode) {
            case 1:
                // Result 1 follows a device change, after which the device at deviceIndex carries
                // the new id.
                Device device = gateway.deviceList.get(deviceIndex);
                deviceId = device.getIdDevice();
                view.showDeviceId(device.getIdDevice());
                break;
            case 2:
                // An absent panel extra leaves the channel's binding unchanged.
                if (data.getSerializableExtra("Wiredpanel") != null) {
                    Wiredpanel wiredpanel = (Wiredpanel) data.getSerializableExtra("Wiredpanel");
                    wiredPanels.put(selectedChannel, wiredpanel);
                    view.showChannelBinding(selectedChannel, wiredpanel.getNameChannel());
                }
                break;
        }
    }

    /**
     * number is 1-based. The reply code encodes it as 100 + number so the handler can recover
     * which channel was unbound.
     */
    public void unbindPanel(final int number) {
        view.showProgress("");
        String params = "username=" + app.currentData.getUsername();
        params += "&reqToken=" + app.currentData.getToken();
        params += "&idDevice=" + deviceId;
        params += "&number=" + number;
        // With number 3 the code is 103, which the handler reads back as 0-based channel 2.
        new HttpPoster(30000).enqueue(handler, "unbundlingPannel", params, 100 + number);
    }

    /**
     * Every reply first closes the progress display via dismissProgress.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            view.dismissProgress();
            // Case order does not matter here: default catches every code other than 1 to 4, which
            // covers the unbind replies.
            switch (msg.what) {
                default:
                    // unbind: what is 100 + channel number
                    if (msg.what / 100 == 1) {
                        // Keeps only the last digit, so channel numbers 1 to 9 map back to indices
                        // 0 to 8. Code 100 gives -1, which the check below skips.
                        int channel = msg.what % 10 - 1;
                        view.dismissProgress();
                        Respones unbindReply = app.jsonParser.decodeResponse((String) msg.obj, String.class);
                        view.showToast(unbindReply.getMsg());
                        if (unbindReply.getStatus() && channel >= 0) {
                            view.showChannelBinding(channel, null);
                            wiredPanels.remove(Integer.valueOf(channel));
                        }
                    }
                    break;
                case 3:
                    // delete
                    Respones deleteReply = app.jsonParser.decodeResponse((String) msg.obj, Rdata.class);
                    view.showToast(deleteReply.getMsg());
                    if (deleteReply.getStatus()) {
                        // Removing the entry at deviceIndex shifts the gateway's later devices
                        // down by one.
                        gateway.deviceList.remove(deviceIndex);
                        view.finishWithResult(4);
                    }
                    break;
                case 1:
                    // add
                    Respones addReply = app.jsonParser.decodeResponse((String) msg.obj, Rdata.class);
                    view.showToast(addReply.getMsg());
                    if (addReply.getStatus()) {
                        // The new device uses the id from the intent and the name typed in the
                        // view. Its index in the gateway list is kept for later rename or delete.
                        Device info_device = new Device(deviceId, view.getDeviceName(), deviceType, -1);
                        gateway.deviceList.add(info_device);
                        deviceIndex = gateway.deviceList.indexOf(info_device);
                        view.showChannelRows(channelNumber);
                        // From here on the screen acts as edit mode, so saveDevice sends a rename.
                        creating = false;
                    }
                    break;

                case 4:
                    // rename
                    Respones renameReply = app.jsonParser.decodeResponse((String) msg.obj, String.class);
                    view.showToast(renameReply.getMsg());
                    if (renameReply.getStatus()) {
                        gateway.deviceList.get(deviceIndex).setNameDevice(view.getDeviceName());
                        view.finishWithResult(3);
                    }
                    break;
                case 2:
                    // panels bound to the channels
                    wiredPanels.clear();
                    Respones listReply = app.jsonParser.decodeResponse((String) msg.obj, Wiredpanel[].class);
                    view.showToast(listReply.getMsg());
                    Wiredpanel[] bound = (Wiredpanel[]) listReply.getData();
                    if (listReply.getStatus() && bound != null && bound.length > 0) {
                        for (int y = 0; y < channelNumber; y++) {
                            for (int k = 0; k < bound.length; k++) {
                                // Panel numbers are 1-based strings. A panel with number "2" is
                                // shown on row 1 and stored under key 1, and panels whose number
                                // exceeds channelNumber are skipped.
                                if (bound[k].getNumber().equals("" + (y + 1))) {
                                    view.showChannelBinding(y, bound[k].getNameChannel());
                                    wiredPanels.put(y, bound[k]);
                                }
                            }
                        }
                    }
                    view.dismissProgress();
                    break;
            }
        }
    };
}

/*
 * Shows the devices of one gateway, chosen by house and gateway indices into the shared
 * app.families, and opens the screens that add or edit them. onCreate first shows the cached
 * deviceList and then posts a readAllDeviceState request. The handler gets the answer as a string,
 * parses it into Device objects, writes the new list back into the shared gateway entry and
 * rebuilds the adapter. Tapping a device picks an edit screen from the type code inside the device
 * id. Screens started from here return result codes that refresh the name, redraw the list or
 * close this screen, and this screen passes result 3 back to its own caller.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.DeviceSetAdapter;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.Gateway;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.DeviceCatalog;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.ArrayList;

/**
 * One gateway and its devices.
 */
public class GatewayManagerActivity extends Activity {
    private HeaderLayout header;
    private DeviceSetAdapter adapter;
    private ListView listView;
    /**
     * Same list object as the house's gatewayList in app.families, so the device list written in
     * the handler is also seen by other screens that read app.families.
     */
    private ArrayList<Gateway> gateways;
    private MyApp app;
    private ImageView addButton;
    private TextView nameView;
    private int houseIndex;
    private int gatewayIndex;
    private ProgressBar progressBar;
    private GatewayManagerActivity self;
    /**
     * Reused by showToast, so hints shown one after another replace the text of one toast instead
     * of stacking several.
     */
    private Toast toast;

    /**
     * Children are started with request code 1. Result 1 means the gateway name changed, 2 closes
     * this screen, and 3 or 4 redraw the list. Every case reports 3 back to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            // Reads the name again from the shared gateway entry instead of from the returned
            // intent.
            nameView.setText(gateways.get(gatewayIndex).getName());
            setResult(3);
        } else if (resultCode == 2) {
            setResult(3);
            finish();
            setResult(3);
            adapter.notifyDataSetChanged();
        } else if (resultCode == 3) {
            setResult(3);
            adapter.notifyDataSetChanged();
        } else if (resultCode == 4) {
            setResult(3);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;

        Intent intent = getIntent();
        // Both indices come from the launching intent and default to 0; they index app.families and
        // its gatewayList.
        houseIndex = intent.getIntExtra("house", 0);
        gatewayIndex = intent.getIntExtra("gateway", 0);
        app = (MyApp) getApplication();
        // With no families loaded there is nothing to index, so the screen closes before any
        // layout is set.
        if (app.families.size() == 0) {
            finish();
            return;
        }
        gateways = app.families.get(houseIndex).gatewayList;
        // Built from the cached device list before the views exist, so initViews can attach it and
        // something shows while the request is running.
        adapter = new DeviceSetAdapter(this, gateways.get(gatewayIndex).deviceList, DeviceSetAdapter.ItemStyle.DEFAULT_ITEM);
        // Window features have to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gateway_manager);
        initHeader(getResources().getString(R.string.wgpz));
        initViews();
        // Sent after initViews because the handler uses progressBar and listView.
        requestDeviceStates();
    }

    void showToast(String hint) {
        if (toast == null) {
            toast = Toast.makeText(this, hint, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 100);
        } else {
            toast.setText(hint);
        }
        toast.show();
    }

    /**
     * Created on the main thread during construction, so handleMessage runs there and can touch
     * views. The progress bar is hidden on every reply, whether it succeeded or not.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            progressBar.setVisibility(View.GONE);
            String result = (String) msg.obj;
            Respones<Device[]> response = app.jsonParser.parseResponse(result, Device[].class);
            if (response.getStatus()) {
                // Only what == 0 replaces the list; a successful reply with any other what only
                // hides the progress bar.
                if (msg.what == 0) {
                    ArrayList<Device> deviceList = new ArrayList<Device>();
                    // Null data gives an empty list, so the gateway then shows no devices.
                    if (response.getData() != null) {
                        for (int i = 0; i < response.getData().length; i++) {
                            Device device = response.getData()[i];
                            deviceList.add(device);
                        }
                    }
                    // Written back so the item click, which indexes the gateway's deviceList by
                    // position, sees the same list as the new adapter.
                    gateways.get(gatewayIndex).deviceList = deviceList;
                    adapter = new DeviceSetAdapter(GatewayManagerActivity.this, deviceList, DeviceSetAdapter.ItemStyle.DEFAULT_ITEM);
                    listView.setAdapter(adapter);
                }
            } else {
                // A failed reply shows the server's message, centred, and keeps the list as it
                // was.
                Toast toast = Toast
                        .makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };


    private void requestDeviceStates() {
        // Form-style body with the user name, session token and gateway id, sent to the
        // readAllDeviceState action.
        String body = "username=" + app.currentData.getUsername();
        body = body + "&reqToken=" + app.currentData.getToken();
        body = body + "&idGateway=" + gateways.get(gatewayIndex).getId();
        HttpPoster poster = new HttpPoster();
        poster.sendWithBody(handler, "readAllDeviceState", body);
    }

    private void initViews() {
        progressBar = findViewById(R.id.img_load);
        progressBar.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.lv_content);
        listView.setOnItemClickListener(new DeviceItemClickListener());
        listView.setAdapter(adapter);
        addButton = findViewById(R.id.iv_add);
        nameView = findViewById(R.id.manage_gateway_name);
        nameView.setText(gateways.get(gatewayIndex).getName());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // add a device
                if (gateways.get(gatewayIndex).getState() == 0) {
                    showToast(getResources().getString(R.string.wgbzx));
                } else {
                    Intent intent = new Intent(GatewayManagerActivity.this, AddDeviceActivity.class);
                    intent.putExtra("house", houseIndex);
                    intent.putExtra("gateway", gatewayIndex);
                    startActivityForResult(intent, 1);
                }
            }
        });
        findViewById(R.id.manage_gateway).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // the gateway's details
                Intent intent = new Intent(GatewayManagerActivity.this, HouseInfoActivity.class);
                // infoType 1 tells HouseInfoActivity to show the gateway selected by the house and
                // gateway indices.
                intent.putExtra("infoType", 1);
                intent.putExtra("house", houseIndex);
                intent.putExtra("gateway", gatewayIndex);
                startActivityForResult(intent, 1);
            }
        });
    }


    public void initHeader(String title) {
        header = findViewById(R.id.common_actionbar);
        header.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
        header.setTitleAndLeftButton(title, R.drawable.base_action_bar_back_bg_selector,
                null, new BackClickListener());
    }

    public class BackClickListener implements HeaderLayout.LeftClickListener {

        @Override
        public void onClick() {
            finish();
        }
    }

    class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long arg3) {
            // The position indexes the gateway's deviceList, which after loading is the same list
            // the adapter shows.
            String deviceId = gateways.get(gatewayIndex).deviceList.get(position).getIdDevice();
            Intent intent = new Intent();
            intent.putExtra("house", houseIndex);
            intent.putExtra("gateway", gatewayIndex);
            intent.putExtra("device", position);
            intent.putExtra("deviceId", deviceId);
            // Characters 2 to 5 of the id form the four-character type code, so every id must have
            // at least six characters.
            String type = deviceId.substring(2, 6);
            int apptype = DeviceCatalog.getAppType(type);
            int subtype = DeviceCatalog.getSubtype(type);
            // DeviceCatalog gives -1 for a type code it does not know, and no screen is opened.
            if (subtype == -1) {
                Toast.makeText(self, getResources().getString(R.string.lxyw), Toast.LENGTH_SHORT).show();
                return;
            }
            // The last decimal digit of the subtype, e.g. subtype 23 gives channel 3; only the
            // screens for apptypes 1 and 4 receive it.
            int channel = subtype % 10;
            // The apptype from DeviceCatalog picks one of four edit screens; any other value gets
            // the same hint as an unknown type.
            switch (apptype) {
                case 1:
                    intent.putExtra("channel", channel);
                    intent.setClass(self, AddDevice2Activity.class);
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
                    intent.putExtra("channel", channel);
                    intent.setClass(self, AddDevice2Activity5.class);
                    startActivityForResult(intent, 1);
                    break;
                default:
                    Toast.makeText(self, getString(R.string.lxyw), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }
}

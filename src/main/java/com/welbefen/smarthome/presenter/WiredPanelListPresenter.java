/*
 * Loads the wired panels for a device and family, shows them in a single-choice
 * ChannelSelectAdapter, and saves the chosen panel back to the server. readIntentExtras must run
 * first, because it stores the ids the requests use and creates the adapter over the shared panels
 * list. loadWiredPanels fills that list through handler case 0, which also preselects the panel
 * already bound. updateWiredPanel posts the selection and, on success in case 1, returns it to the
 * LaunchView through buildResultIntent.
 */
package com.welbefen.smarthome.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.ChannelSelectAdapter;
import com.welbefen.smarthome.banner.LaunchView;
import com.welbefen.smarthome.entity.Wiredpanel;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.login.WeakReferenceHolder;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the wired panels for one channel of a wired switch and saves the choice.
 */

public class WiredPanelListPresenter extends WeakReferenceHolder<LaunchView> {
    LaunchView view;
    ChannelSelectAdapter adapter;

    /**
     * The adapter shares this list, so clearing or adding here changes what the list shows after
     * notifyDataSetChanged.
     */
    List<Wiredpanel> panels = new ArrayList<>();

    private String deviceId;
    private String familyId;
    private String idCtrl;
    private String number;
    private Context context;
    private MyApp app;

    public WiredPanelListPresenter(Context context) {
        this.context = context;
        app = MyApp.getInstance();
        // The context must be the activity that implements LaunchView.
        view = (LaunchView) context;
    }

    public void loadWiredPanels() {
        view.showProgress(context.getResources().getString(R.string.qsh));
        String params = "username=" + app.currentData.getUsername();
        params += "&reqToken=" + app.currentData.getToken();
        params += "&idDevice=" + deviceId;
        params += "&idFamily=" + familyId;
        new HttpPoster().sendWithBody(handler, "listWiredSwitchDevice", params);

    }

    public void updateWiredPanel() {
        // Expects an item to be selected. The chosen panel's idCtrl replaces the one read from the
        // intent.
        int index = adapter.getSelectedPosition();
        idCtrl = ((Wiredpanel) adapter.getItem(index)).getIdCtrl();
        view.showProgress(context.getResources().getString(R.string.qsh));
        Map<String, String> params = new HashMap<>();
        params.put("username", app.currentData.getUsername());
        params.put("reqToken", app.currentData.getToken());
        params.put("PanneldeviceId", deviceId);
        params.put("idCtrl", idCtrl);
        params.put("number", number);
        // Unlike the list request, this body is JSON; the reply arrives as code 1.
        new HttpPoster().enqueue(handler, "UpdateWiredpanel", new JSONObject(params).toString(), 1);
    }

    public Intent buildResultIntent() {
        Wiredpanel wiredpanel = null;
        // With no selection (-1) the extra holds null, so the caller receives no panel.
        int index = adapter.getSelectedPosition();
        if (index != -1) {
            wiredpanel = (Wiredpanel) adapter.getItem(index);
        }
        Intent intent = new Intent();
        intent.putExtra("Wiredpanel", wiredpanel);
        return intent;
    }

    public void readIntentExtras(Intent intent) {
        // String concatenation turns a missing extra into the text "null", so these fields are
        // never null references.
        deviceId = "" + intent.getStringExtra("deviceId");
        familyId = "" + intent.getStringExtra("familyId");
        idCtrl = "" + intent.getStringExtra("idCtrl");
        number = "" + intent.getStringExtra("number");
        adapter = new ChannelSelectAdapter(context, panels);
    }

    public ChannelSelectAdapter getAdapter() {
        return adapter;
    }

    public void onPanelItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    view.dismissProgress();
                    // The list is emptied before decoding, so a failed reply leaves an empty list
                    // instead of stale panels.
                    panels.clear();
                    Respones listRespones = app.jsonParser.decodeResponse((String) msg.obj, Wiredpanel[].class);
                    view.showInfo(listRespones.getMsg());
                    Wiredpanel[] pannelinfos = (Wiredpanel[]) listRespones.getData();
                    if (listRespones.getStatus() && pannelinfos != null && pannelinfos.length > 0) {
                        for (int i = 0; i < pannelinfos.length; i++) {
                            if (idCtrl != null) {
                                // Preselects the panel already bound. With idCtrl "7" and panels
                                // whose ids are "3" then "7", position 1 is selected.
                                if (pannelinfos[i].getIdCtrl().equals(idCtrl)) {
                                    adapter.setSelectedPosition(i);
                                }
                            }
                            panels.add(pannelinfos[i]);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    Respones resultRespones = app.jsonParser.decodeResponse((String) msg.obj, String.class);
                    view.dismissProgress();
                    if (resultRespones.getStatus()) {
                        // The result is returned only on success, while the server's message is
                        // shown either way.
                        view.finishWithResult(buildResultIntent());
                    }
                    view.showInfo(resultRespones.getMsg());
                    break;
            }

        }
    };
}

/*
 * Shows the family's single-control devices in an expandable list and sends on/off, dimmer,
 * curtain and infrared commands for them. loadControls posts a group request whose reply reaches
 * handler as what 0. That reply fills devices and starts a PollThread, which posts a state request
 * every five seconds while dataReady and pollEnabled are both true; handler's what 10 copies each
 * returned state onto the control with the same idCtrl. Each command clears dataReady and goes out
 * through T_Device.action with what 2, and case 2 sets dataReady again so polling resumes. The
 * dimmer and curtain dialogs are built once and then retargeted to the tapped device through their
 * stored view holder and DialogBinder.
 */
package com.welbefen.smarthome.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.DeviceExpandableAdapter;
import com.welbefen.smarthome.entity.T_Device;
import com.welbefen.smarthome.entity.T_DeviceState;
import com.welbefen.smarthome.entity.T_SingleCtrl;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.InfraredtransponderDialog;

import java.util.ArrayList;
import java.util.List;

public class SingleControlFragment extends Fragment {
    private String tag = "SingleFragment";
    private MyApp app;
    private ExpandableListView listView;
    /**
     * Set in onAttach and cleared in onStop; ensureContext and showToast fall back to getActivity
     * when it is null.
     */
    private Context context;
    private CustomProgress progress;
    private DeviceExpandableAdapter adapter;
    /**
     * Filled by handler case 0 and updated in place by case 10; initList hands this list to the
     * adapter, so both cases call notifyDataSetChanged after changing it.
     */
    List<T_SingleCtrl> devices = new ArrayList<T_SingleCtrl>();
    private Toast toast;
    /**
     * PollThread posts only while both are true. dataReady is cleared while a command is in flight
     * and after a failed or empty load; pollEnabled follows setUserVisibleHint.
     */
    public Boolean dataReady = false, pollEnabled = false;
    /**
     * Loop flag for PollThread, set by onResume and cleared by onStop.
     */
    Boolean polling = true;
    private InfraredtransponderDialog infraredDialog;
    /**
     * Created on first use and reused afterwards; handleMessage rebinds whichever of them is
     * showing on every message.
     */
    ControlDialog dimmerDialog, curtainDialog;
    /**
     * startPolling creates a thread only when this is null, and onStop sets it back to null, so
     * one thread runs at a time.
     */
    PollThread pollThread;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Clears devices so groups from an earlier attach are not shown before loadControls refills
     * them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        devices.clear();
        this.context = context;
        Log.e(tag, "单控界面:onAttach");
    }

    /**
     * Background loop that fetches device states and hands the raw reply to handler as what 10, so
     * parsing and list updates happen on the handler's thread.
     */
    class PollThread extends Thread {
        HttpPoster http;
        String params;

        public PollThread(HttpPoster http) {
            this.http = http;
            // The username is read once here. The token is added at each poll, so a new token from
            // logging in again is sent at once.
            params = "username=" + app.currentData.getUsername();
            params += "&reqToken=";
        }

        @Override
        public void run() {
            String url = "listFamilyDeviceStateV2";
            // A thread that onStop has let go leaves the loop, even when onResume sets polling again.
            while (polling && pollThread == this) {
                try {
                    // The sleep comes before the request, so the first poll is five seconds after
                    // start. When onStop interrupts the sleep, dataReady and polling are already
                    // false, so nothing is posted and the loop ends.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (dataReady && pollEnabled) {
                    Message message = handler.obtainMessage();
                    message.what = 10;
                    // Whatever http.post returns goes out as obj; case 10 skips any obj that is
                    // not a String, null included.
                    message.obj = http.post(url, params + app.currentData.getToken());
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Registers handler as MyApp's resultHandler before initList, so messages MyApp sends there
     * reach this fragment, then builds the list and starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(tag, "单控界面:onAttach");
        ensureContext();
        View view = inflater.inflate(R.layout.fragment_single, container, false);
        app = (MyApp) getActivity().getApplication();
        app.resultHandler = handler;
        app.currentData.getUserMsg().getIdFamily();
        initList(view);
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Polls only while this page of the pager is the one shown.
        pollEnabled = isVisibleToUser;
    }



    @Override
    public void onPause() {
        super.onPause();
        Log.e(tag, "单控界面:onPause");
    }

    /**
     * Sets dataReady before any load reply arrives, so a resumed fragment polls again without
     * reloading; startPolling does nothing while a thread is still held.
     */
    @Override
    public void onResume() {
        super.onResume();
        dataReady = polling = true;
        startPolling();
        Log.e(tag, "单控界面:onResume");
    }

    /**
     * Order matters: dataReady and polling are cleared before the interrupt so the woken thread
     * neither posts nor loops again. Pending handler messages are then dropped, so no late reply
     * touches the list after stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        dataReady = false;
        context = null;
        polling = false;
        pollThread.interrupt();
        pollThread = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from onResume and after every load reply; the null check keeps a second thread from
     * starting. Each thread gets its own HttpPoster.
     */
    private void startPolling() {
        if (null == pollThread) {
            pollThread = new PollThread(new HttpPoster(8000));
            pollThread.start();
        }
    }

    /**
     * Covers onCreateView running after onStop has set context to null.
     */
    private void ensureContext() {
        if (null == context)
            context = getActivity();
    }

    /**
     * Shows a progress dialog and enqueues the group request with what 0; handleMessage closes the
     * dialog on the first message of any kind.
     */
    public void loadControls() {
        progress = CustomProgress.create(getActivity(),
                getResources().getString(R.string.qsh), false, null);
        String url = "showOneFamilySingCtrlMess";
        String params = "username=" + app.currentData.getUsername();
        params += "&reqToken=" + app.currentData.getToken();
        new HttpPoster().enqueue(handler, url, params, 0);
    }

    /**
     * The adapter gets one DeviceClickListener, whose onClick reads the T_Device from the tapped
     * view's tag.
     */
    private void initList(View view) {
        listView = view.findViewById(R.id.ev_control);

        adapter = new DeviceExpandableAdapter(getActivity(),
                devices, new DeviceClickListener());

        listView.setAdapter(adapter);
        // Hides the default expand arrow of each group.
        listView.setGroupIndicator(null);
        loadControls();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Message codes: 0 carries the
     * group list reply, 2 a command result, 10 a state poll reply.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, whatever its what: closes the load progress and rebinds any
            // showing dialog to its device's current state.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            if (null != dimmerDialog && dimmerDialog.isShowing()) {
                dimmerDialog.fireListener();
            }
            if (null != curtainDialog && curtainDialog.isShowing()) {
                curtainDialog.fireListener();
            }
            switch (msg.what) {
                case 0:
                    // A gateway state push (AJBPushReceiver) sends what 0 with no body; the next
                    // poll shows the new state.
                    if (null == msg.obj) {
                        break;
                    }
                    // Cleared before the status check, so a failed load leaves the list empty.
                    devices.clear();
                    Respones result = app.jsonParser.parseResponse(
                            (String) msg.obj, T_SingleCtrl[].class);
                    if (result.getStatus()) {
                        T_SingleCtrl[] groups = (T_SingleCtrl[]) result.getData();
                        if (null != groups && groups.length > 0) {
                            for (int i = 0; i < groups.length; i++)
                                devices.add(groups[i]);
                            // Only a non-empty group list enables polling; an empty or failed load
                            // keeps dataReady false, so PollThread stays idle until a command
                            // result or onResume sets it again.
                            dataReady = true;
                        } else {
                            dataReady = false;
                            showToast(result.getMsg());
                        }
                    } else {
                        if (null != context)
                            showToast(result.getMsg());
                        dataReady = false;
                    }
                    adapter.notifyDataSetChanged();
                    // Runs after every load reply, success or not; the thread still posts only
                    // while dataReady is true.
                    startPolling();
                    break;
                case 2:
                    // Redraws the list before any result text is shown.
                    adapter.notifyDataSetChanged();
                    if (null != msg.obj) {
                        String text = (String) msg.obj;
                        // 254 appends the offline text and -1 appends the gateway error text. Any
                        // other code shows the message alone.
                        if (254 == msg.arg1) {
                            text = text + ":" + getString(R.string.dev_outline);
                        } else if (-1 == msg.arg1) {
                            text = text + ":" + getString(R.string.gateway_error);
                        }
                        showToast(text);
                    }
                    // Any command result, success or failure, lets polling resume.
                    dataReady = true;
                    break;
                case 10:
                    // MyApp also sends what 10 here, with the reloaded family messages (a
                    // Response); only poll bodies are read.
                    if (!(msg.obj instanceof String)) {
                        break;
                    }
                    Respones res = app.jsonParser.parseResponse((String) msg.obj, T_DeviceState[].class);
                    if (res.getStatus()) {
                        T_DeviceState[] states = (T_DeviceState[]) res.getData();
                        if (null != states && states.length > 0 &&
                                null != devices && devices.size() > 0) {
                            // For each state every group is scanned, and within a group the first
                            // control with the same idCtrl takes the state. Example: a state for
                            // idCtrl 7 with value 1, group A holding [7] and group B holding [3,
                            // 7], sets A's first control and B's second control to 1.
                            for (int i = 0; i < states.length; i++) {
                                for (int j = 0; j < devices.size(); j++) {
                                    List<T_Device> controls = devices.get(j).getAppGetDevNewAndOldFromGroup();
                                    if (null == controls || controls.size() == 0) {
                                        continue;
                                    }
                                    for (int k = 0; k < devices.get(j).getAppGetDevNewAndOldFromGroup().size(); k++) {
                                        if (states[i].getIdCtrl() == controls.get(k).getIdCtrl()) {
                                            devices.get(j).getAppGetDevNewAndOldFromGroup().get(k).setState(states[i].getState());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With code 9999 the failure is passed to MyApp's reLoginHandler as
                        // message 11; any other failed poll changes nothing and the next poll
                        // tries again.
                        if (null != res.getCode() && "9999".equals(res.getCode())) {
                            MyApp.getInstance().reLoginHandler.sendEmptyMessage(11);
                        }
                    }
                    // Set even after a failed poll, so polling carries on.
                    dataReady = true;
                    // The dialogs are rebound here a second time because the rebind at the top of
                    // handleMessage ran before the new states were copied.
                    if (null != dimmerDialog && dimmerDialog.isShowing()) {
                        dimmerDialog.fireListener();
                    }
                    if (null != curtainDialog && curtainDialog.isShowing()) {
                        curtainDialog.fireListener();
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Routes a tapped device by type: dimmer types open the dimmer dialog, curtain types the
     * curtain dialog, 0x0421 the infrared dialog, and every other type toggles as a switch.
     */
    class DeviceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            T_Device device = (T_Device) v.getTag();
            // State 0xff only shows the offline text and sends nothing.
            if (device.getState() == 0xff) {
                showToast(device.getNameDevice() + getString(R.string.dev_outline));
                return;
            }
            // Characters 2 to 5 of the id give the device type in hex.
            String strType = device.getIdDevice().substring(2, 6);
            // Example: an id whose characters 2 to 5 are "4331" parses to 0x4331 and opens the
            // curtain dialog.
            int type = Integer.valueOf(strType, 16);
            switch (type) {
                case 0x0131:
                case 0x0132:
                case 0x4321:
                case 0x4322:
                case 0x4323:
                    showDimmerDialog(device);
                    break;
                case 0x0141:
                case 0x0142:
                case 0x4331:
                case 0x4332:
                    showCurtainDialog(device);
                    break;
                case 0x0421:
                    showInfraredDialog(device);
                    break;
                default: { // switches
                    String params = "username=" + app.currentData.getUsername();
                    params += "&reqToken=" + app.currentData.getToken();
                    params += "&idCtrl=" + device.getIdCtrl();
                    int state;
                    // The view's selected flag stands for the current on/off look: a selected view
                    // sends state 0, an unselected one sends 1, and the flag is flipped at once,
                    // before any reply.
                    if (v.isSelected())
                        state = 0;
                    else
                        state = 1;
                    params += "&state=" + state;
                    v.setSelected(!v.isSelected());
                    device.setCtrlState(state);
                    // Pauses polling until the command result reaches case 2. The dialogs pause
                    // it only when they send one.
                    dataReady = false;
                    device.action(params, handler, 2);
                    break;
                }
            }
        }

    }

    /**
     * Builds a new dialog on every call, unlike the dimmer and curtain dialogs, and labels the
     * buttons in the order on, off, 1 to 4 from the device's key names.
     */
    private void showInfraredDialog(T_Device device) {
        infraredDialog = new InfraredtransponderDialog(this.getActivity());
        infraredDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infraredDialog.setContentView(R.layout.dialog_infrared_transponder);
        infraredDialog.setCanceledOnTouchOutside(true);
        Button btnOn = infraredDialog.findViewById(R.id.btn_on);
        Button btnOff = infraredDialog.findViewById(R.id.btn_off);
        Button btn1 = infraredDialog.findViewById(R.id.btn1);
        Button btn2 = infraredDialog.findViewById(R.id.btn2);
        Button btn3 = infraredDialog.findViewById(R.id.btn3);
        Button btn4 = infraredDialog.findViewById(R.id.btn4);
        List<Button> btnList = new ArrayList<Button>();
        btnList.clear();
        InfraredClickListener clickListener = new InfraredClickListener(device);
        btnOn.setOnClickListener(clickListener);
        btnOff.setOnClickListener(clickListener);
        btn1.setOnClickListener(clickListener);
        btn2.setOnClickListener(clickListener);
        btn3.setOnClickListener(clickListener);
        btn4.setOnClickListener(clickListener);
        btnList.add(btnOn);
        btnList.add(btnOff);
        btnList.add(btn1);
        btnList.add(btn2);
        btnList.add(btn3);
        btnList.add(btn4);
        String[] keyNames = device.getKeyNames();
        if (null != keyNames) {
            for (int i = 0; i < keyNames.length; i++) {
                // At most six names are used, one per button; with fewer names the remaining
                // buttons keep their layout text.
                if (i > 5)
                    break;
                btnList.get(i).setText(keyNames[i] + "");
            }
        }

        // Full width, anchored to the bottom and with no window background; the dimmer and curtain
        // dialogs use the same setup.
        Window dialogWindow = infraredDialog.getWindow();
        dialogWindow.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        infraredDialog.show();
    }

    /**
     * Maps each button to a state: on sends 0, off 1, and buttons 1 to 4 send 2 to 5. Any other
     * view id sends the request with no state.
     */
    class InfraredClickListener implements View.OnClickListener {
        T_Device device;

        public InfraredClickListener(T_Device device) {
            this.device = device;
        }

        @Override
        public void onClick(View v) {
            String params = "username=" + app.currentData.getUsername();
            params += "&reqToken=" + app.currentData.getToken();
            params += "&idCtrl=" + device.getIdCtrl();
            // Cleared for every button, so polling pauses until case 2 runs.
            dataReady = false;
            switch (v.getId()) {
                case R.id.btn_on:
                    params += "&state=0";
                    device.action(params, handler, 2);
                    break;
                case R.id.btn_off:
                    params += "&state=1";
                    device.action(params, handler, 2);
                    break;
                case R.id.btn1:
                    params += "&state=2";
                    device.action(params, handler, 2);
                    break;
                case R.id.btn2:
                    params += "&state=3";
                    device.action(params, handler, 2);
                    break;
                case R.id.btn3:
                    params += "&state=4";
                    device.action(params, handler, 2);
                    break;
                case R.id.btn4:
                    params += "&state=5";
                    device.action(params, handler, 2);
                    break;
                default:
                    device.action(params, handler, 2);
                    break;
            }
        }
    }

    /**
     * Shows the dimmer dialog for the device.
     */
    private void showDimmerDialog(T_Device device) {
        // Reuse path: both views are retagged with the new device, the dialog is shown if hidden,
        // and fireListener makes bar and button match that device.
        if (null != dimmerDialog) {
            DimmerViewHolder holder = (DimmerViewHolder) dimmerDialog.tagHolder;
            holder.bar.setTag(device);
            holder.button.setTag(device);
            if (!dimmerDialog.isShowing())
                dimmerDialog.show();
            dimmerDialog.fireListener();
            return;
        }
        dimmerDialog = new ControlDialog(getActivity());
        dimmerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dimmerDialog.setContentView(R.layout.dialog_dimmer_switch);
        dimmerDialog.setCanceledOnTouchOutside(true);
        SeekBar dimmerBar = dimmerDialog.findViewById(R.id.dimmer_bark);
        Button btnSwitch = dimmerDialog.findViewById(R.id.btn_dimmer_switch);
        DimmerViewHolder holder = new DimmerViewHolder();
        holder.bar = dimmerBar;
        holder.button = btnSwitch;
        dimmerDialog.tagHolder = holder;
        // Five steps, 0 to 4. A level is sent as progress * 2 + 2 and shown as (state - 2) / 2:
        // step 3 sends 8, and state 8 shows step 3. State 1 shows step 0 here, by integer
        // division.
        dimmerBar.setMax(4);
        if (device.getState() > 0) {
            btnSwitch.setSelected(true);
            dimmerBar.setProgress((device.getState() - 2) / 2);
        } else
            dimmerBar.setProgress(2);
        dimmerBar.setTag(device);
        dimmerBar.setOnSeekBarChangeListener(new DimmerSeekListener());
        btnSwitch.setTag(device);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                T_Device device = (T_Device) v.getTag();
                String params = "username=" + app.currentData.getUsername();
                params += "&reqToken=" + app.currentData.getToken();
                params += "&idCtrl=" + device.getIdCtrl();
                // Toggles the same way as a plain switch: selected sends 0, unselected sends 1.
                int state = 1;
                if (v.isSelected())
                    state = 0;
                else
                    state = 1;
                params += "&state=" + state;
                v.setSelected(!v.isSelected());
                device.setCtrlState(state);
                dataReady = false;
                device.action(params, handler, 2);
            }
        });
        // Reads the device from the button's tag. State 1 selects the button but leaves the bar
        // where it is, states of 2 and up also move the bar, and state 0 or below only deselects
        // the button.
        dimmerDialog.setListener(new DialogBinder() {
            @Override
            public void onBind(ControlDialog dialog) {
                DimmerViewHolder holder = (DimmerViewHolder) dialog.tagHolder;
                SeekBar bar = holder.bar;
                Button button = holder.button;
                T_Device device = (T_Device) button.getTag();
                int state = device.getState();
                if (state > 0) {
                    button.setSelected(true);
                    if (state > 1) {
                        bar.setProgress((state - 2) / 2);
                    }
                } else {
                    button.setSelected(false);
                }
            }
        });

        Window dialogWindow = dimmerDialog.getWindow();
        dialogWindow.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        dimmerDialog.show();
    }

    /**
     * Sends a level only when a touch ends and changed is set. Any progress change sets it,
     * including setProgress from the binder, and a send clears it.
     */
    class DimmerSeekListener implements SeekBar.OnSeekBarChangeListener {
        private T_Device device;
        private boolean changed = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            changed = true;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (changed) {
                // The device is read from the bar's tag at send time, so after a reuse the level
                // goes to the device the dialog was last opened for.
                device = (T_Device) seekBar.getTag();
                String params = "username=" + app.currentData.getUsername();
                params += "&reqToken=" + app.currentData.getToken();
                params += "&idCtrl=" + device.getIdCtrl();
                int state = seekBar.getProgress() * 2 + 2;
                params += "&state=" + state;
                device.setCtrlState(state);
                dataReady = false;
                device.action(params, handler, 2);
                // Rebinds the dialog from the device right after the command is sent.
                dimmerDialog.fireListener();
                changed = false;
            }
        }

    }

    /**
     * Kept in ControlDialog.tagHolder so the reuse path and the binder reach the views without
     * another lookup.
     */
    class DimmerViewHolder {
        public SeekBar bar;
        public Button button;
    }

    /**
     * Kept in the curtain dialog's tagHolder; the reuse path retags both views and the binder
     * moves only the bar.
     */
    class CurtainViewHolder {
        public TextView stopView;
        public SeekBar bar;
    }


    /**
     * Returns without showing when there is no context and the fragment is not added. One Toast is
     * reused with its text replaced, so a new message replaces the one on screen.
     */
    private void showToast(String msg) {
        if (null == context && !isAdded())
            return;
        if (null == context)
            context = getActivity();
        if (null == toast)
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        else
            toast.setText(msg);
        toast.show();
    }

    /**
     * Shows the curtain control dialog for the device.
     */
    private void showCurtainDialog(final T_Device device) {
        // Reuse path, as in showDimmerDialog: retags the stop view and bar with the new device,
        // shows the dialog if hidden, then rebinds the bar.
        if (null != curtainDialog) {
            CurtainViewHolder holder = (CurtainViewHolder) curtainDialog.tagHolder;
            holder.stopView.setTag(device);
            holder.bar.setTag(device);
            if (!curtainDialog.isShowing())
                curtainDialog.show();
            curtainDialog.fireListener();
            return;
        }
        curtainDialog = new ControlDialog(getActivity());
        curtainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        curtainDialog.setContentView(R.layout.dialog_curtain_control);
        curtainDialog.setCanceledOnTouchOutside(true);

        // The curtain layout uses the same bar id as the dimmer layout.
        SeekBar curtainBar = curtainDialog.findViewById(R.id.dimmer_bark);
        TextView stopView = curtainDialog.findViewById(R.id.btn_curtain_stop);
        CurtainViewHolder holder = new CurtainViewHolder();
        holder.stopView = stopView;
        holder.bar = curtainBar;

        curtainDialog.tagHolder = holder;

        stopView.setTag(device);
        stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                T_Device device = (T_Device) v.getTag();
                String params = "username=" + app.currentData.getUsername();
                params += "&reqToken=" + app.currentData.getToken();
                params += "&idCtrl=" + device.getIdCtrl();
                // Stop always sends state 1 for the device on the view's tag.
                params += "&state=1";
                dataReady = false;
                device.action(params, handler, 2);
            }
        });
        // Only the bar is rebound, through stateToProgress.
        curtainDialog.setListener(new DialogBinder() {
            @Override
            public void onBind(ControlDialog dialog) {
                CurtainViewHolder holder = (CurtainViewHolder) dialog.tagHolder;
                SeekBar seek = holder.bar;
                T_Device device = (T_Device) seek.getTag();
                int progress = stateToProgress(device.getState());
                seek.setProgress(progress);
            }
        });

        // Five steps. progressToState sends 0, 2, 5, 8 or 10, and stateToProgress maps a polled
        // state back to the step whose range holds it.
        curtainBar.setMax(4);
        curtainBar.setTag(device);
        curtainBar.setProgress(stateToProgress(device.getState()));
        curtainBar.setOnSeekBarChangeListener(new CurtainSeekListener());

        Window window = curtainDialog.getWindow();
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        curtainDialog.show();
    }

    class CurtainSeekListener implements SeekBar.OnSeekBarChangeListener {
        private boolean changed = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            changed = true;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (changed) {
                changed = false;
                // Example: releasing on step 2 sends state 5; a polled state of 5, 6 or 7 also
                // shows step 2.
                int state = progressToState(seekBar.getProgress());
                T_Device device = (T_Device) seekBar.getTag();
                String params = "username=" + app.currentData.getUsername();
                params += "&reqToken=" + app.currentData.getToken();
                params += "&idCtrl=" + device.getIdCtrl();
                params += "&state=" + state;
                device.setCtrlState(state);
                dataReady = false;
                device.action(params, handler, 2);
            }
        }

        /**
         * Steps 1 to 4 give states 2, 5, 8 and 10; step 0 and any out-of-range step give 0.
         */
        public int progressToState(int progress) {
            switch (progress) {
                case 1:
                    return 2;
                case 2:
                    return 5;
                case 3:
                    return 8;
                case 4:
                    return 10;
                case 0:
                default:
                    return 0;
            }
        }

    }

    /**
     * Maps ranges to steps: 2 to 4 give step 1, 5 to 7 step 2, 8 and 9 step 3, 10 step 4, and 0, 1
     * or any other state, 0xff included, step 0. Each step survives progressToState and back
     * unchanged.
     */
    int stateToProgress(int state) {
        int progress;
        switch (state) {
            case 2:
            case 3:
            case 4:
                progress = 1;
                break;
            case 5:
            case 6:
            case 7:
                progress = 2;
                break;
            case 8:
            case 9:
                progress = 3;
                break;
            case 10:
                progress = 4;
                break;
            case 0:
            case 1:
            default:
                progress = 0;
                break;
        }
        return progress;
    }

    /**
     * Copies a device's state into a ControlDialog's views; each dialog gets one at creation.
     */
    interface DialogBinder {
        void onBind(ControlDialog dialog);
    }

    /**
     * Dialog that carries a view holder and a binder. fireListener calls the binder directly, so
     * setListener must come first; both dialogs set it before their first show, and handleMessage
     * fires only showing dialogs.
     */
    class ControlDialog extends Dialog {
        public ControlDialog(Context context) {
            super(context);
        }

        private DialogBinder listener;

        public void setListener(DialogBinder listener) {
            this.listener = listener;
        }

        /**
         * Holds a DimmerViewHolder or CurtainViewHolder; callers cast it to the type they stored.
         */
        public Object tagHolder;

        void fireListener() {
            listener.onBind(this);
        }
    }

}

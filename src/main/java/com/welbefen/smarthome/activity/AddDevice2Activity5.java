/*
 * Acts as the view half of a presenter pair for a wired switch: data, requests and result handling
 * live in WiredSwitchEditPresenter, and this class builds widgets and answers the presenter's
 * MainView calls. onCreate hands the intent to the presenter and leaves when it reports no houses.
 * Otherwise loadDeviceDetails calls back into showChannelRows and the header, name, id and type
 * setters. Each channel row pairs a name view with an unbind view, and the unbind view's enabled
 * state marks the channel as bound. Both back paths finish with result 1.
 */
package com.welbefen.smarthome.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.banner.MainView;
import com.welbefen.smarthome.login.MVPBaseActivity;
import com.welbefen.smarthome.presenter.WiredSwitchEditPresenter;
import com.welbefen.smarthome.utlis.SpacedTextFormatter;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

/**
 * Edit screen for a wired switch. The presenter holds the data and requests and drives this view
 * through MainView callbacks.
 */
public class AddDevice2Activity5 extends MVPBaseActivity<MainView, WiredSwitchEditPresenter> implements MainView {

    private EditText deviceNameEdit;
    private EditText deviceIdEdit;
    private LinearLayout channelLayout;
    /**
     * channelViews and unbindViews are parallel arrays indexed by row position, both created in
     * showChannelRows.
     */
    private TextView[] channelViews;
    private TextView[] unbindViews;
    private Toast toast;
    private HeaderLayout header;
    private EditText typeEdit;
    private Button changeButton;

    private CustomProgress progress;
    /**
     * Kept so the inner listeners can use the activity as a Context.
     */
    private AddDevice2Activity5 activity;

    // result 1: device replaced (AddDeviceActivity); result 2: panel chosen (SelectChannelActivity)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code and data are forwarded; the presenter interprets the code.
        presenter.handleActivityResult(resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device2);
        activity = this;

        // The extras must reach the presenter before getHouseCount and initViews, which read its
        // data.
        presenter.readIntentExtras(getIntent());
        // With no houses there is nothing to edit; return keeps initViews from running after
        // finish.
        if (presenter.getHouseCount() == 0) {
            finish();
            return;
        }
        initViews();
    }


    @Override
    protected void onDestroy() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with result 1, like the header back button. Returning true stops
        // the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult(1);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onSubmit(View v) {
        // The name must be 1 to 10 characters long: "Hall" passes, while an empty name or one of
        // 11 characters shows the error and nothing is saved.
        int length = deviceNameEdit.getText().toString().length();
        if (length > 10 || length == 0) {
            deviceNameEdit.setError(getString(R.string.xgsb_mzk));
            deviceNameEdit.requestFocus();
            return;
        }
        // Only the name is checked here; the presenter builds and sends the save request.
        presenter.saveDevice();

    }

    private void initViews() {
        deviceNameEdit = findViewById(R.id.et_device_name);
        channelLayout = findViewById(R.id.lv_channel);
        deviceIdEdit = findViewById(R.id.et_device_id);
        SpacedTextFormatter.addGroupingSpaces(deviceIdEdit);
        typeEdit = findViewById(R.id.et_type_device);
        deviceIdEdit.setEnabled(false);
        presenter.loadDeviceDetails();
    }

    @Override
    public void showChannelRows(int number) {
        // Builds one row per channel. Later showChannelBinding positions must be below number.
        channelViews = new TextView[number];
        unbindViews = new TextView[number];
        for (int i = 0; i < channelViews.length; i++) {
            View v = LayoutInflater.from(this).inflate(R.layout.item_device_yxkg, channelLayout, false);

            unbindViews[i] = v.findViewById(R.id.tv_un_bind);
            // The tag holds the 0-based row index, read back by both click listeners.
            unbindViews[i].setTag(new Integer(i));
            // Unbind starts disabled. showChannelBinding enables it when the channel has text, and a
            // click uses that state to tell a bound channel from a free one.
            unbindViews[i].setEnabled(false);
            unbindViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    // The presenter numbers channels from 1, so row 0 unbinds channel 1.
                    presenter.unbindPanel(position + 1);
                }
            });
            channelViews[i] = v.findViewById(R.id.tv_channel);
            channelViews[i].setTag(new Integer(i));
            channelViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.valueOf(v.getTag().toString());
                    // A bound channel only gets a toast; picking a panel is offered only for a
                    // free channel.
                    if (unbindViews[position].isEnabled()) {
                        showToast(getString(R.string.panel_jbts));
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, SelectChannelActivity.class);
                        intent.putExtra("deviceId", presenter.getDeviceId());
                        intent.putExtra("familyId", presenter.getFamilyIdText());
                        // idCtrl is the panel the presenter holds for this row.
                        intent.putExtra("idCtrl", presenter.getPanelIdCtrl(position));
                        // The channel number is sent as 1-based text: row 2 sends "3".
                        intent.putExtra("number", "" + (position + 1));
                        // The row is recorded before starting, so the presenter can apply the
                        // returning result 2 to it.
                        presenter.setSelectedChannel(position);
                        startActivityForResult(intent, 2);
                    }

                }
            });
            TextView channel_number = v.findViewById(R.id.tv_channel_number);
            // The label format receives the 1-based channel number.
            channel_number.setText(String.format(getString(R.string.name_channel), (i + 1)));
            channelLayout.addView(v);
        }
    }

    @Override
    public void setEditHeader(String message) {
        header = findViewById(R.id.common_actionbar);
        header.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
        header.setDefaultTitle(message);
        header.setRightButton(R.mipmap.ico_delect, null, new DeleteDialogListener());
        header.setLeftButton(R.drawable.base_action_bar_back_bg_selector, null, new BackListener());
    }

    @Override
    public void setAddHeader(String message) {
        header = findViewById(R.id.common_actionbar);
        header.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
        header.setDefaultTitle(message);
        header.setLeftButton(R.drawable.base_action_bar_back_bg_selector, "", new BackListener());
    }

    @Override
    public void showDeviceType(String message) {
        typeEdit.setText(message);
    }

    @Override
    public String getDeviceIdText() {
        return deviceIdEdit.getText().toString();
    }

    @Override
    public void showChangeButton() {
        // Shows and wires the change button (edit mode only).
        changeButton = findViewById(R.id.btn_change_device);
        changeButton.setVisibility(View.VISIBLE);
        changeButton.setOnClickListener(new ChangeDeviceListener());
    }

    @Override
    public void showDeviceId(String message) {
        deviceIdEdit.setText(message);
    }

    @Override
    public void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected WiredSwitchEditPresenter createPresenter() {
        return new WiredSwitchEditPresenter(this);
    }

    @Override
    public void showDeviceName(String message) {
        deviceNameEdit.setText(message);

    }

    @Override
    public void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 100);
        } else {
            toast.setText(message);
        }

        toast.show();

    }

    @Override
    public String getDeviceName() {
        return deviceNameEdit.getText().toString() + "";
    }

    @Override
    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void showChannelBinding(int position, String message) {
        // TextUtils.isEmpty treats null and "" alike, so both mark the channel free and disable
        // its unbind view.
        if (TextUtils.isEmpty(message)) {
            unbindViews[position].setEnabled(false);
        } else {
            unbindViews[position].setEnabled(true);
        }
        channelViews[position].setText(message);
    }

    @Override
    public void openDeviceEditor(Intent message) {
        // The presenter fills the extras and the view only sets the target class. Request code 1
        // routes the result back through handleActivityResult.
        message.setClass(activity, AddDeviceActivity.class);
        startActivityForResult(message, 1);
    }

    @Override
    public void showProgress(String message) {
        // dismissProgress or onDestroy closes it; a second call replaces the stored reference.
        progress = CustomProgress.create(this, message, false, null);
    }

    /**
     * Delete button: asks, then deletes the device; a device with bound panels is not deleted.
     */
    class DeleteDialogListener implements HeaderLayout.RightClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Deletion is offered only when no wired panels are bound. Otherwise the dialog
            // explains why, and its only button just dismisses it.
            if (presenter.isWiredPanelsEmpty()) {
                builder.setTitle(getResources().getString(R.string.qr));
                builder.setMessage(getResources().getString(R.string.qrscsb));
                builder.setPositiveButton(getResources().getString(R.string.xtxx_del_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner goes up before the request starts; dismissProgress
                                // or onDestroy closes it.
                                showProgress(getResources().getString(R.string.sc));
                                presenter.deleteDevice();
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.xtxx_del_no), null);
            } else {
                builder.setTitle(getString(R.string.can_not_del));
                builder.setMessage(getString(R.string.do_del_befor));
                builder.setNegativeButton(getString(R.string.i_see), null);
            }

            builder.show();
        }
    }

    class ChangeDeviceListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            presenter.openDeviceChange();
        }
    }

    /**
     * Back button: closes with result 1.
     */
    public class BackListener implements HeaderLayout.LeftClickListener {
        @Override
        public void onClick() {
            finishWithResult(1);
        }
    }

}

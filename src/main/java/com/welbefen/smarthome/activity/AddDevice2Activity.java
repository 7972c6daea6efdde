/*
 * Shows a screen that either registers a new device under a gateway or edits, renames or deletes
 * an existing one, depending on the "isCreat" extra. The house, gateway and device indices from
 * the intent are resolved against app.families to find the shared Gateway, whose deviceList this
 * screen changes in place. Requests go out through HttpPoster with a request code, and their
 * replies come back to handler, which branches on that code. The tv_channel_name rows are built by
 * addChannelViews and read by onSubmit. Each request creates progressDialog, and handler dismisses
 * it when the reply arrives.
 */
package com.welbefen.smarthome.activity;

import android.annotation.SuppressLint;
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
import com.welbefen.smarthome.entity.ChannelInfo;
import com.welbefen.smarthome.entity.ChannelRecord;
import com.welbefen.smarthome.entity.ChannelRequest;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.EquipmentInfo;
import com.welbefen.smarthome.entity.EquipmentList;
import com.welbefen.smarthome.entity.EquipmentRequest;
import com.welbefen.smarthome.entity.Gateway;
import com.welbefen.smarthome.entity.Rdata;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.SpacedTextFormatter;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AddDevice2Activity extends Activity {
	private HeaderLayout headerLayout;
	private EditText et_device_name;
	private LinearLayout lv_channel;// channel name rows
	private EditText et_device_id, et_type_device;
	private MyApp app;
	/**
	 * True when adding a new device, false when editing an existing one.
	 */
	private boolean isCreate = false;
	private Button btn_change_device;
	private String deviceId;
	private CustomProgress progressDialog;
	/**
	 * channelCount is the number of channel rows. It starts as the last decimal digit of channel,
	 * and in edit mode it is replaced by the size of the server's channel list.
	 */
	public int channelCount, channel;

	/**
	 * Holds one editable name per channel row. It stays null until addChannelViews runs, which in
	 * edit mode happens only after the getOneDevMsg reply.
	 */
	private EditText[] tv_channel_name;
	private String token;
	private String deviceType;
	private int houseIndex;
	Gateway gateway;
	private int gatewayIndex;
	/**
	 * Position of the edited device in gateway.deviceList. It is -1 when the extra is absent.
	 */
	private int deviceIndex;
	private String username;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 comes back from the change-device screen started with request 1. The
		// device at deviceIndex is read again so the id field shows whatever that screen left in
		// the shared list entry.
		if (resultCode == 1) {
			Device device = gateway.deviceList.get(deviceIndex);
			deviceId=device.getIdDevice();
			et_device_id.setText(device.getIdDevice());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device2);
		houseIndex = getIntent().getIntExtra("house", -1);
		gatewayIndex = getIntent().getIntExtra("gateway", -1);
		deviceIndex = getIntent().getIntExtra("device", -1);
		deviceId = getIntent().getStringExtra("deviceId");
		deviceType = getIntent().getStringExtra("deviceType");
		isCreate = getIntent().getBooleanExtra("isCreat", false);
		channel = getIntent().getIntExtra("channel", -1);
		// For example, channel 23 gives 23 % 10 = 3 rows, and channel 10 gives 0 rows.
		channelCount = channel % 10;
		app = (MyApp) getApplication();
		// With no houses loaded there is nothing to resolve the indices against.
		if (app.families.size() == 0) {
			finish();
			return;
		}

		username = app.currentData.getUsername();
		token = app.currentData.getToken();
		// The house and gateway indices must be valid positions in the loaded lists.
		gateway = app.families.get(houseIndex).gatewayList.get(gatewayIndex);
		initViews();
	}

	@Override
	protected void onDestroy() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Checks every field before returning, so each invalid input gets its error mark at once. The
	 * name must be 1 to 10 characters and no channel name may be empty. Create mode posts
	 * addDevice with code 1, and edit mode posts updateOneDevMsg with code 4.
	 */
	public void onSubmit(View v) {
		boolean error = false;
		int length = et_device_name.getText().toString().length();
		if (length > 10 || length == 0) {
			error = true;
			et_device_name.setError(getString(R.string.xgsb_mzk));
			et_device_name.requestFocus();
		}

		if (isCreate) {
			List<EquipmentInfo> equipmentInfos = new ArrayList<EquipmentInfo>();
			EquipmentList equipmentList = null;
			for (int i = 0; i < channelCount; i++) {
				if (tv_channel_name[i].getText().toString().equals("")) {
					tv_channel_name[i].setError(getString(R.string.xgsb_mcwk)
							+ "  ");
					error = true;
				}
				// Channel numbers are 1-based strings, so the second row is sent as "2".
				equipmentInfos.add(new EquipmentInfo(deviceId, et_device_name
						.getText().toString(), (i + 1) + "", tv_channel_name[i]
						.getText().toString()));
			}

			if (error) {
				return;
			}
			equipmentList = new EquipmentList(equipmentInfos);
			EquipmentRequest equipmentRequest = new EquipmentRequest(token,
					username,gateway.getId(), equipmentList);
			Gson gson = new Gson();
			String jsonString = gson.toJson(equipmentRequest);
			progressDialog = CustomProgress.create(this,
					getString(R.string.zzbc), false, null);
			new HttpPoster()
					.enqueue(handler, "addDevice", jsonString, 1);

		} else {
			// In edit mode the rows exist only after the device details have loaded, so a submit
			// before then does nothing.
			if (tv_channel_name==null) {
				return;
			}
			List<ChannelRecord> chanelList = new ArrayList<ChannelRecord>();
			ChannelRequest channelRequest = null;
			for (int i = 0; i < channelCount; i++) {
				if (tv_channel_name[i].getText().toString().equals("")) {
					tv_channel_name[i].setError(getString(R.string.xgsb_mcwk)
							+ "  ");
					error = true;
				}
				// The tag holds the server's channel id, set as an Integer in handler case 2, and
				// is turned into a string here.
				chanelList.add(new ChannelRecord(tv_channel_name[i].getTag()
						+ "", tv_channel_name[i].getText().toString()));
			}

			if (error) {
				return;
			}

			channelRequest = new ChannelRequest(token, username,
					deviceId, et_device_name.getText().toString(), chanelList);
			Gson gson = new Gson();
			String jsonString = gson.toJson(channelRequest);
			progressDialog = CustomProgress.create(this,
					getString(R.string.zzbc), false, null);
			new HttpPoster().enqueue(handler, "updateOneDevMsg", jsonString, 4);
		}

	}

	private void initViews() {
		et_device_name = findViewById(R.id.et_device_name);
		lv_channel = findViewById(R.id.lv_channel);
		et_device_id = findViewById(R.id.et_device_id);
		SpacedTextFormatter.addGroupingSpaces(et_device_id);
		et_type_device = findViewById(R.id.et_type_device);
		// The device id cannot be edited here.
		et_device_id.setEnabled(false);

		if (isCreate) {

			et_device_id.setText(deviceId);
			et_type_device.setText(deviceType);
			setupSingleButtonHeader(getResources().getString(R.string.xgsb_tjsb));
			addChannelViews();
		} else {
			setupDoubleButtonHeader(getResources().getString(R.string.xgsb_xgsb));
			Device device=gateway.deviceList.get(deviceIndex);
			deviceId=device.getIdDevice();
			// This request is a form-style query string rather than JSON, unlike the submit
			// requests.
			String json = "username=" + app.currentData.getUsername();
			json += "&reqToken=" + app.currentData.getToken();
			json += "&idDevice=" + deviceId;
			// Code 2 sends the reply to handler case 2, which fills the name, type and channel
			// rows from the server.
			new HttpPoster().enqueue(handler, "getOneDevMsg", json, 2);
			progressDialog = CustomProgress.create(this,
					getResources().getString(R.string.xgsb_zzhqsbxx), false, null);
			btn_change_device = findViewById(R.id.btn_change_device);
			btn_change_device.setVisibility(View.VISIBLE);
			btn_change_device.setOnClickListener(new ChangeDeviceClickListener());
			deviceType=device.getTypeDevice();
		  // A wired device cannot be swapped for another, so the change button is
		  // hidden.
		  if (device.isWired()) {
			btn_change_device.setVisibility(View.INVISIBLE);
		   }
			et_device_name.setText(device.getNameDevice());
			et_device_id.setText(device.getIdDevice());
			et_type_device.setText(deviceType);
		}
	}

	/**
	 * Every reply first dismisses the progress dialog, then is parsed with Rdata as the data type.
	 * On success, msg.what picks the branch: 1 after adding, 2 after loading, 3 after deleting and
	 * 4 after renaming. On failure the server's message is shown and the screen stays open.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			Respones respones = app.jsonParser.parseResponse((String) msg.obj,
					Rdata.class);
			if (respones.getStatus()) {
				switch (msg.what) {
				case 1:
					showToast(respones.getMsg());
					// The new device is added to the shared list so the caller sees it without a
					// reload. Result code 1 tells it a device was added.
					Device device=new Device(deviceId,et_device_name.getText().toString(), deviceType,-1);
					gateway.deviceList.add(device);
					setResult(1);
					finish();
					break;
				case 2:
					Rdata rData = (Rdata) respones.getData();
					if (rData != null) {
						et_device_name.setText(rData.getNameDevice());
						et_device_id.setText(rData.getIdDevice());
						deviceType = rData.getTypeDevice();
						et_type_device.setText(deviceType);
						// The row count follows the server's channel list, not the channel extra
						// from the intent.
						channelCount = rData.getListChannel().size();
						List<ChannelInfo> chanelList = rData
								.getListChannel();
						addChannelViews();
						for (int i = 0; i < channelCount; i++) {
							tv_channel_name[i].setText(chanelList.get(i).nameChannel);
							// The channel id is parsed into an Integer tag, which onSubmit reads
							// back when building ChannelRecord entries.
							tv_channel_name[i].setTag(Integer.valueOf(chanelList.get(i).idChannel));
						}
					}

					break;
				case 3:
					showToast(respones.getMsg());
					// Removes by position, so deviceIndex must still point at this device in the
					// shared list. The caller receives result code 4.
					gateway.deviceList.remove(deviceIndex);
					setResult(4);
					finish();
					break;
				case 4:
					 // Only the device name is stored locally after a rename, and result code 3 is
					 // returned.
					 gateway.deviceList.get(deviceIndex).setNameDevice(et_device_name.getText().toString());
					setResult(3);
					finish();
					break;
				default:
					break;
				}
			} else {
				showToast(respones.getMsg());
			}
		}
	};
	private Toast toast;

	/**
	 * Reuses one Toast, so a new message replaces the text being shown instead of queueing another
	 * toast.
	 */
	void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 100);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	/**
	 * Header for create mode, which has only a back button labelled with the syb string.
	 */
	public void setupSingleButtonHeader(String title) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		headerLayout.setDefaultTitle(title);
		headerLayout.setLeftButton(
				R.drawable.base_action_bar_back_bg_selector,
				""+ getResources().getString(R.string.syb), new BackClickListener());
	}

	public class BackClickListener implements HeaderLayout.LeftClickListener {

		@Override
		public void onClick() {
			 finish();
		}
	}

	/**
	 * Inflates one row per channel and appends it to lv_channel, then stores each row's name field
	 * in a fresh array of channelCount entries.
	 */
	void addChannelViews() {
		tv_channel_name = new EditText[channelCount];
		for (int i = 0; i < channelCount; i++) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.item_device_channel, lv_channel, false);
			tv_channel_name[i] = v.findViewById(R.id.tv_channel_name);
			TextView tv = v.findViewById(R.id.tv_channel_number);
			// The first row, for example, reads the button string, then "1", then the name string.
			tv.setText(getResources().getString(R.string.button) + (i + 1) + getResources().getString(R.string.name));
			lv_channel.addView(v);
		}

	}

	/**
	 * Header for edit mode, with a delete icon on the right and an unlabelled back button on the
	 * left.
	 */
	public void setupDoubleButtonHeader(String title) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(title);
		headerLayout.setRightButton(R.mipmap.ico_delect, null,
				new DeleteClickListener());
		headerLayout.setLeftButton(
				R.drawable.base_action_bar_back_bg_selector, null,
				new BackClickListener());
	}

	class DeleteClickListener implements HeaderLayout.RightClickListener {

		@Override
		public void onClick(View v) {

			// Deletion needs confirmation. Only the positive button sends deleteDevice, with code
			// 3, whose reply removes the device in handler.
			AlertDialog.Builder builder = new AlertDialog.Builder(AddDevice2Activity.this);
			builder.setTitle(getResources().getString(R.string.qr));
			builder.setMessage(getResources().getString(R.string.qrscsb));
			builder.setPositiveButton(getResources().getString(R.string.xtxx_del_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String json = "username=" + app.currentData.getUsername();
							json += "&reqToken=" + app.currentData.getToken();
							json += "&idDevice=" + deviceId;
							new HttpPoster().enqueue(handler, "deleteDevice", json, 3);
							progressDialog = CustomProgress.create(
									AddDevice2Activity.this, getResources().getString(R.string.sc),
									false, null);
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.xtxx_del_no), null);
			builder.show();
		}
	}

	class ChangeDeviceClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A gateway state of 0 is treated as offline, and the swap is refused with a message.
			if (gateway.getState() == 0) {
				// gateway offline
				showToast(getResources().getString(R.string.wgbzx_wfth));
				return;
			}
			Intent intent = new Intent(AddDevice2Activity.this,
					AddDeviceActivity.class);
			intent.putExtra("house", houseIndex);
			intent.putExtra("gateway", gatewayIndex);
			intent.putExtra("device",deviceIndex);
			intent.putExtra("isChange", true);
			// Request 1 is answered in onActivityResult, which reloads the id when that screen
			// returns result code 1.
			startActivityForResult(intent, 1);
		}

	}
}

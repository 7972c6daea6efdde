/*
 * Lets the user pick devices to add to a device group or remove from it, depending on the isAdd
 * extra. onCreate finds the group in the shared family list in MyApp using the house and group
 * indexes. loadDevices then requests either the family's ungrouped devices or the group's current
 * devices. The handler turns the list response into checkbox rows. Save collects the checked rows
 * into an add or delete request that reports back through the same handler, and a successful save
 * ends the activity with result code 1.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.DeviceSetAdapter;
import com.welbefen.smarthome.entity.AddDeviceRequest;
import com.welbefen.smarthome.entity.ControlId;
import com.welbefen.smarthome.entity.DeleteDeviceRequest;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.DeviceChannelRef;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.HeaderLayout.HeaderStyle;
import com.welbefen.smarthome.view.HeaderLayout.LeftClickListener;
import com.welbefen.smarthome.view.HeaderLayout.RightClickListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceToGroupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_device_to_group);

		app = (MyApp) getApplication();
		houseList = app.families;

		// With no families loaded there is no group to edit, so the screen closes before any index
		// lookup.
		if (houseList.size() == 0) {
			finish();
			return;
		}

		houseIndex = getIntent().getIntExtra("house", -1);
		groupIndex = getIntent().getIntExtra("group", -1);
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		// Both indexes default to -1 when the extras are missing, so callers must pass valid
		// positions into app.families and into that family's deviceGroupList.
		groupId = houseList.get(houseIndex).deviceGroupList.get(groupIndex)
				.getIdGroup();

		initViews();

		loadDevices();

	}

	private HeaderLayout headerLayout;
	private ListView deviceListView;
	private TextView listNameView;

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initViews() {
		deviceListView = findViewById(R.id.lv_device2);
		listNameView = findViewById(R.id.tv_list_name);
		deviceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row view's tag holds the adapter's view holder; the toggled state is
						// stored by row position, the same position Save uses to index devices.
						DeviceSetAdapter.DeviceViewHolder vh = (DeviceSetAdapter.DeviceViewHolder) view.getTag();
						vh.checkBox.toggle();
						vh.checked[position] = vh.checkBox.isChecked();
					}
				});

	}

	private MyApp app;
	DeviceSetAdapter adapter;
	List<FamilyDetail> houseList;
	private int houseIndex;
	private int groupIndex;
	private int groupId;
	private Boolean isAdd;
	private CustomProgress progressDialog;
	/**
	 * Set true only once the list response has been handled; Save does nothing while it is false,
	 * so a tap before the list arrives sends no request.
	 */
	boolean loaded;

	/**
	 * Save indexes this list with the positions of the checked flags.
	 */
	ArrayList<Device> devices = new ArrayList<Device>();

	private void loadDevices() {
		loaded = false;
		if (!houseList.isEmpty()) {
			progressDialog = CustomProgress.create(this, "", false, null);
			final String param1 = "username=" + app.currentData.getUsername();
			final String param2 = param1 + "&reqToken="
					+ app.currentData.getToken();

			// Add mode lists the family's devices that are in no group, with message code 0;
			// remove mode lists the devices already in this group.
			if (isAdd) {
				setupHeader(getResources().getString(R.string.dev_xzsb));
				final String param3 = param2 + "&idFamily="
						+ houseList.get(houseIndex).getId();
				new HttpPoster().enqueue(handler, "listNoGroupDeviceV2", param3,
						0);
			} else {
				setupHeader(getResources().getString(R.string.m_scsb));
				listNameView.setText(getResources().getString(R.string.cfzxdsb));
				final String param3 = param2 + "&idGroup=" + groupId;
				new HttpPoster().sendWithBody(handler, "getDevicefromGroup",
						param3);
			}
		}
	}

	/**
	 * Message codes: 0 is the device list, 1 the add result, 2 the delete result. Each case first
	 * dismisses the progress dialog opened by the request that produced it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				Respones listRespones = app.jsonParser.parseResponse((String) msg.obj,
						Device[].class);
				if (devices == null)
					devices = new ArrayList<Device>();
				// Returned devices are appended to the existing list rather than replacing it. On
				// failure the server message is shown, but an adapter is still built over the
				// devices already held and loaded becomes true, so Save stays usable.
				if (listRespones.getStatus() && listRespones.getData() != null) {
					for (int i = 0; i < ((Device[]) listRespones.getData()).length; i++) {
						devices.add(((Device[]) listRespones.getData())[i]);
					}
				} else {
					final Toast toast = Toast.makeText(getApplicationContext(),
							listRespones.getMsg(), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				adapter = new DeviceSetAdapter(getApplicationContext(), devices,
						DeviceSetAdapter.ItemStyle.ONLY_CHECKBOX);
				deviceListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				loaded = true;
				break;
			case 1:
				progressDialog.dismiss();
				Respones addRespones = app.jsonParser.parseResponse((String) msg.obj,
						String.class);
				// Result code 1 tells the calling screen that group membership changed; on failure
				// the screen stays open so the user can retry.
				if (addRespones.getStatus()) {
					setResult(1);
					finish();
				} else {
					final Toast toast = Toast.makeText(getApplicationContext(),
							addRespones.getMsg(), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case 2:
				progressDialog.dismiss();
				Respones removeRespones = app.jsonParser.parseResponse((String) msg.obj,
						String.class);
				if (removeRespones.getStatus()) {
					setResult(1);
					finish();
				} else {
					final Toast toast = Toast.makeText(getApplicationContext(),
							removeRespones.getMsg(), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			default:
				break;
			}
		}
	};

	private void setupHeader(String title) {

		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(title);
		// The right button commits the selection; the left button leaves without saving and
		// without setting a result.
		headerLayout.setRightButton(0,
				getResources().getString(R.string.ok),
				new SaveClickListener());
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
				"", new BackClickListener());
	}

	public class BackClickListener implements LeftClickListener {

		@Override
		public void onClick() {
			finish();
		}
	}

	public class SaveClickListener implements RightClickListener {

		@Override
		public void onClick(View v) {

			// In add mode each checked row becomes a device/channel pair; in remove mode it
			// becomes its control id. For example checks [false, true, true] selects devices 1 and
			// 2.
			if (loaded) {
				boolean[] checks = adapter.getChecked();
				if (isAdd) {
					ArrayList<DeviceChannelRef> devicesdata = new ArrayList<DeviceChannelRef>();
					if (checks.length > 0) {
						for (int i = 0; i < checks.length; i++) {
							if (checks[i]) {
								DeviceChannelRef item = new DeviceChannelRef(
										devices.get(i).getIdDevice(), devices.get(i).getIdChannel());
								devicesdata.add(item);
							}
						}
					}

					// Nothing checked means nothing to change, so the screen closes without a
					// request and without result code 1.
					if (devicesdata.size() == 0) {
						finish();
						return;
					}

					AddDeviceRequest request = new AddDeviceRequest(houseList
							.get(houseIndex).getId(), groupId, devicesdata);
					// Add requests carry the token and username inside the JSON body rather than
					// as form parameters.
					request.req_token = app.currentData.getToken();
					request.username = app.currentData.getUsername();

					String json = new Gson().toJson(request);

					progressDialog = CustomProgress.create(
							AddDeviceToGroupActivity.this, getString(R.string.zzbc),
							false, null);
					new HttpPoster().enqueue(handler, "addDeviceToGroup",
							json, 1);
				} else {
					ArrayList<ControlId> devicesdata = new ArrayList<ControlId>();
					if (checks.length > 0) {
						for (int i = 0; i < checks.length; i++) {
							if (checks[i]) {
								ControlId item = new ControlId(
										devices.get(i).getIdCtrl());
								devicesdata.add(item);
							}
						}
					}

					if (devicesdata.size() == 0) {
						finish();
						return;
					}

					// Removal identifies devices by control id, not by device and channel, and
					// needs only the group id besides the credentials.
					DeleteDeviceRequest request = new DeleteDeviceRequest(app.currentData.getToken(),
							app.currentData.getUsername(), groupId, devicesdata);

					String json = new Gson().toJson(request);

					progressDialog = CustomProgress.create(
							AddDeviceToGroupActivity.this, getString(R.string.sc),
							false, null);
					new HttpPoster().enqueue(handler, "deleteDevicefromGroup",
							json, 2);
				}
			}
		}
	}

}

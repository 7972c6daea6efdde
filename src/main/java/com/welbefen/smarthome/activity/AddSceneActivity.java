/*
 * Creates a new scene or edits an existing one. The user picks a device group in the spinner,
 * which loads that group's devices into the list; ticks devices and sets each one's value with a
 * plain toggle or a dimmer, curtain or infrared dialog; picks a picture; then submits. Every
 * network reply comes back through the one Handler, which switches on msg.what; the last argument
 * of each enqueue call selects its case. In edit mode the intent's house, group and scene indices
 * locate the scene in app.families. Selecting that scene's group loads its devices first and then
 * its saved device states, so the saved values can be matched to rows.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.DeviceSetAdapter;
import com.welbefen.smarthome.adapter.DeviceSetAdapter.DeviceViewHolder;
import com.welbefen.smarthome.adapter.DeviceSetAdapter.ItemStyle;
import com.welbefen.smarthome.entity.SceneData;
import com.welbefen.smarthome.entity.ChannelState;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.DeviceGroup;
import com.welbefen.smarthome.entity.SceneDevice;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.entity.Scene;
import com.welbefen.smarthome.entity.SceneContent;
import com.welbefen.smarthome.entity.SceneGroup;
import com.welbefen.smarthome.entity.SceneRequest;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddSceneActivity extends Activity {

	private ListView deviceListView;
	private EditText sceneNameEdit;

	protected CustomProgress progressDialog;
	private MyApp app;
	private AddSceneActivity self;
	private HeaderLayout headerLayout;
	/**
	 * Indices into the chosen house's sceneGroupList and that group's scenes; both default to -1
	 * when the intent omits them, and the edit paths read them.
	 */
	protected int groupIndex;
	protected int sceneIndex;
	private boolean isCreate;

	protected DeviceSetAdapter deviceAdapter;
	/**
	 * Spinner position to preselect when editing, or -1 for none. Position 0 is the prompt, 1 is
	 * the whole house, and 2 onward maps to deviceGroupList[position - 2].
	 */
	protected int defaultGroupSelection = -1;
	private Spinner groupSpinner;

	private List<FamilyDetail> houses;
	private TextView pictureSelectText;
	protected ArrayList<Device> devices; // devices of the chosen group
	private int houseIndex;

	/**
	 * Index into pictureIds and also the picture number sent with the scene; 0 selects the first
	 * icon.
	 */
	public int picture = 0;
	/**
	 * -1 means no group was chosen and blocks submit, 0 means the whole house, and any other value
	 * is a device group id.
	 */
	public int groupId;
	private Dialog picturePopup;
	private ImageView sceneImageView;
	private View popupView;
	private GridView pictureGrid;

	public String sceneName;
	/**
	 * Set when the spinner lands on defaultGroupSelection, so that the next device-list reply also
	 * requests the scene's saved device states.
	 */
	private boolean loadSceneDevices = false;

	/**
	 * Eight icons; both the grid position and the picture number from the server index this array.
	 */
	int[] pictureIds = new int[] { R.drawable.ico_all_on_true,
			R.drawable.ico_all_off_true, R.drawable.ico_night_up_true,
			R.drawable.ico_receive_true, R.drawable.ico_rest_true,
			R.drawable.ico_reading_true, R.drawable.ico_eating_true,
			R.drawable.ico_leave_true };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.activity_add_scene);

		app = (MyApp) getApplication();
		houses = app.families;
		// With no families there is nothing to attach a scene to; the return stops the views from
		// being built over an empty list.
		if (houses.size() == 0) {
			this.finish();
			return;
		}

		houseIndex = getIntent().getIntExtra("house", -1);
		isCreate = getIntent().getBooleanExtra("isCreat", false);
		groupIndex = getIntent().getIntExtra("group", -1);
		sceneIndex = getIntent().getIntExtra("scene", -1);

		// initViews must run first: it creates deviceAdapter, which the spinner's selection
		// callback uses, and it reads isCreate, which is already set above.
		initViews();
		initGroupSpinner();

		if (isCreate == true) {
			setTitleWithBack(this.getResources().getString(R.string.tjqjms));
		} else {
			setTitleWithDelete(this.getResources().getString(R.string.xgqjms));
		}

	}

	@Override
	protected void onDestroy() {
		// A progress dialog still showing when the activity is destroyed is dismissed here, so it
		// does not outlive its window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Validates the form in order (group chosen, name not empty, at least one device ticked),
	 * shows a centred toast and returns at the first failure, and otherwise posts the scene as
	 * JSON with reply case 1.
	 */
	public void onSubmit(View view) {

		if (this.devices != null) {

			sceneName = sceneNameEdit.getText().toString();

			// groupId is -1 while the spinner is on the prompt at position 0.
			if (groupId == -1) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.qxzwfzsb),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}

			if (sceneName.equals("")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.qsrqjmc), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}

			ArrayList<SceneContent> sceneContentList = new ArrayList<SceneContent>();
			ArrayList<ChannelState> channels = new ArrayList<ChannelState>();

			// Both arrays run parallel to devices by row. For example, checked [true, false, true]
			// and counts [1, 0, 6] give two channels: row 0's control id with 1 and row 2's with
			// 6.
			boolean[] isChecked = deviceAdapter.getChecked();
			int[] clickCount = deviceAdapter.getClickCounts();

			if (isChecked.length > 0) {
				for (int i = 0; i < isChecked.length; i++) {
					if (isChecked[i] == true) {
						channels.add(new ChannelState(devices.get(i).getIdCtrl(), clickCount[i]));
					}
				}
			}

			if (channels.size() == 0) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.myxzsb), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}

			// A scene always carries exactly one SceneContent, holding the chosen group and its
			// channels.
			SceneContent sceneContent = new SceneContent(groupId, channels);
			sceneContentList.add(sceneContent);

			SceneRequest req = new SceneRequest();
			req.req_token = app.currentData.getToken();
			req.username = app.currentData.getUsername();
			req.id_family = houses.get(houseIndex).getId();
			req.info_name = sceneName;
			// 0 marks a new scene; when editing, the existing scene's id is sent so the server
			// updates that scene.
			req.info_id = (isCreate == true ? 0
					: houses.get(houseIndex).sceneGroupList
							.get(groupIndex).getScenes().get(sceneIndex).getIdScene());
			req.picture = picture;
			req.scene_content = sceneContentList;

			Gson gson = new Gson();
			String jsonStr = gson.toJson(req);

			// The dialog is created before the request goes out, because the handler dismisses
			// progressDialog when the reply arrives.
			progressDialog = CustomProgress.create(AddSceneActivity.this,
					getResources().getString(R.string.zzbc), false, null);
			new HttpPoster().enqueue(handler, "AddSceneControl", jsonStr, 1);
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.mysbsj), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
	}

	/**
	 * Builds the picture chooser dialog once; pictureGrid has to be assigned before
	 * initPictureGrid attaches its adapter.
	 */
	private void initPicturePopup() {
		picturePopup = new Dialog(this);
		picturePopup.requestWindowFeature(Window.FEATURE_NO_TITLE);

		popupView = LayoutInflater.from(self).inflate(R.layout.pop_scren,
				null);
		pictureGrid = popupView.findViewById(R.id.gridview);
		picturePopup.setContentView(popupView);

		initPictureGrid();
	}

	/**
	 * Wraps each drawable id in a map under the key "img", which SimpleAdapter binds to the
	 * scene_img view of each grid cell.
	 */
	private void initPictureGrid() {
		ArrayList<Map<String, Object>> pictures = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < pictureIds.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", pictureIds[i]);
			pictures.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, pictures,
				R.layout.item_scene_picture, new String[] { "img" },
				new int[] { R.id.scene_img });
		pictureGrid.setAdapter(adapter);
		pictureGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The grid position doubles as the index into pictureIds and as the picture
						// number that is submitted.
						picture = position;
						sceneImageView.setImageResource(pictureIds[picture]);
						picturePopup.dismiss();
					}
				});
	}

	/**
	 * Binds the form views, sets up the device list with an empty adapter, prefills the name when
	 * editing and wires up the picture chooser.
	 */
	void initViews() {
		pictureSelectText = findViewById(R.id.sp_image_select);
		groupSpinner = findViewById(R.id.sp_group_select);
		sceneNameEdit = findViewById(R.id.et_scene_name);
		deviceListView = findViewById(R.id.lv_scene_device);

		// Starts with an empty list so the adapter exists before any group is chosen; a
		// device-list reply later replaces both the list and the adapter.
		devices = new ArrayList<Device>(); 
		deviceAdapter = new DeviceSetAdapter(getApplicationContext(), devices, ItemStyle.CHECKBOX_BUTTON, new DeviceItemClickListener());
		deviceListView.setAdapter(deviceAdapter);

		deviceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping anywhere on a row toggles its checkbox and stores the new state
						// in the holder's checked array at that row.
						DeviceViewHolder holder = (DeviceViewHolder) view
								.getTag();
						holder.checkBox.toggle();
						holder.checked[position] = holder.checkBox.isChecked();
					}

				});

		// In edit mode the name field starts with the scene's display name.
		if (!isCreate) {
			sceneNameEdit.setText(houses.get(houseIndex).sceneGroupList.get(groupIndex).getScenes().get(sceneIndex).getDisplayName());
		}

		initPicturePopup();
		sceneImageView = findViewById(R.id.iv_scren);
		// picture is still 0 here, so the preview shows the first icon until the chooser or the
		// saved scene data changes it.
		sceneImageView.setImageResource(pictureIds[picture]);
		pictureSelectText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				picturePopup.show();
			}
		});
	}

	/**
	 * Fills the spinner with a prompt, a whole-house entry and one entry per device group. When
	 * editing, it works out which position holds the scene's group, and selecting that position
	 * starts the device load.
	 */
	void initGroupSpinner() {

		if (!houses.isEmpty()) {
			int numGroup = houses.get(houseIndex).deviceGroupList.size();
			String groupNames[];
			if (numGroup > 0) {
				// Two fixed entries come before the groups: with 3 device groups the array has 5
				// slots, and the groups sit at 2, 3 and 4.
				groupNames = new String[numGroup + 2];
				int index = 2;
				// This local groupId holds the edited scene's group id and is used only for
				// matching; the field of the same name is set by the selection listener.
				int groupId = 0;

				if (groupIndex != -1) {
					groupId = houses.get(houseIndex).sceneGroupList.get(groupIndex).getIdGroup();
					
					// A scene group id of 0 means the scene covers the whole house, so position 1
					// is preselected.
					if (groupId == 0) {
						defaultGroupSelection = 1; // whole house
					}
				}
					
				for (DeviceGroup g : houses.get(houseIndex).deviceGroupList) {
					groupNames[index] = g.getName();
					if (groupIndex != -1 && g.getIdGroup() == groupId) {
						defaultGroupSelection = index; // the scene's group
					}
					index++;
				}
			} else {
				// With no device groups the spinner holds only the prompt and the whole-house
				// entry.
				if (groupIndex != -1) {
					defaultGroupSelection = 1; // whole house
				}

				groupNames = new String[2];
			}

			groupNames[0] = getResources().getString(R.string.qxzwfzsb);
			groupNames[1] = getResources().getString(R.string.qw);

			groupSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String strData = "username="
							+ app.currentData.getUsername();
					strData += "&reqToken="
							+ app.currentData.getToken();
					// Saved states are fetched only when the user lands on the preselected
					// position; choosing any other group loads plain devices.
					if (defaultGroupSelection == position) {
						loadSceneDevices = true;
					}

					// Each branch first empties the adapter, so rows from the previous group never
					// remain while the new list loads.
					switch (position) {
					case 0:
						groupId = -1;
						deviceAdapter.setDevices(new ArrayList<Device>());

						break;
					case 1:
						deviceAdapter.setDevices(new ArrayList<Device>());

						groupId = 0;
						strData += "&idFamily="
								+ houses.get(houseIndex).getId();

						progressDialog = CustomProgress.create(AddSceneActivity.this,
								getResources().getString(R.string.hqsbz),
								false, null);
						new HttpPoster().sendWithBody(handler, "listFamilyDeviceV2", strData);
						break;
					default:
						deviceAdapter.setDevices(new ArrayList<Device>());
						// Positions from 2 onward are offset by the two fixed entries; position 3,
						// for example, selects deviceGroupList[1].
						groupId = houses.get(houseIndex).deviceGroupList.get(position - 2).getIdGroup();
						strData += "&idGroup=" + groupId;

						progressDialog = CustomProgress.create(AddSceneActivity.this,
								getResources().getString(R.string.hqsbz),
								false, null);
						new HttpPoster().enqueue(handler, "getDevicefromGroupV2", strData, 0);
						break;
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, groupNames);
			groupAdapter
					.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			groupSpinner.setAdapter(groupAdapter);
			
			// setSelection makes the spinner call onItemSelected, which starts the device load
			// and, through loadSceneDevices, the load of the saved states.
			if (defaultGroupSelection != -1) {
				groupSpinner.setSelection(defaultGroupSelection);
			}
		}
	}

	/**
	 * Shows six key buttons for the row's device. The index of the chosen button, 0 to 5, is
	 * written into holder.clickCounts at this row.
	 */
	private void showInfraredDialog(final DeviceViewHolder holder, final int position) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_infrared_transponder2);
		dialog.setCanceledOnTouchOutside(true);

		Device d = holder.devices.get(position);

		final Button[] btns = new Button[6];
		btns[0] = dialog.findViewById(R.id.btn_on);
		btns[1] = dialog.findViewById(R.id.btn_off);
		btns[2] = dialog.findViewById(R.id.btn1);
		btns[3] = dialog.findViewById(R.id.btn2);
		btns[4] = dialog.findViewById(R.id.btn3);
		btns[5] = dialog.findViewById(R.id.btn4);

		int clickCount = holder.clickCounts[position];
		// The modulo keeps any stored count inside the six buttons; a stored 7, for example,
		// highlights button 1.
		btns[clickCount % 6].setSelected(true);

		final View.OnClickListener listener = new View.OnClickListener() {

			public void onClick(View v) {
				// The tag is the button index set in the loop below, so the stored value is that
				// index.
				int key = (Integer) v.getTag();
				holder.clickCounts[position] = key;
				for (Button btn : btns) {
					btn.setSelected(false);
				}
				v.setSelected(true);
			}
		};

		// Labels come from the device's key names; buttons beyond the supplied names get empty
		// labels but can still be chosen.
		String[] keyNames = d.getKeyNames();
		for (int i = 0; i < 6; i++) {
			if (keyNames != null && keyNames.length > i) {
				btns[i].setText(keyNames[i]);
			} else {
				btns[i].setText("");
			}

			btns[i].setTag(i);
			btns[i].setOnClickListener(listener);
		}

		// Removes the window background and docks the dialog to the bottom at full width; the
		// other two dialogs do the same.
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(null);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);
		dialog.show();
	}

	/**
	 * Sets the dimmer level of the row's device.
	 */
	public void showDimmerDialog(final DeviceViewHolder holder, final int position) {
		// Stored value = slider progress + 2, so progress 0 to 8 stores 2 to 10, and 0 is kept to
		// mean off. For example, progress 4 stores 6.
		final int offset = 2;

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_dimmer_switch);
		dialog.setCanceledOnTouchOutside(true);

		SeekBar seekBar = dialog.findViewById(R.id.dimmer_bark);
		Button btn = dialog.findViewById(R.id.btn_dimmer_switch);
		seekBar.setMax(8);

		// Carries the slider, the button and the holder's clickCounts array to both listeners
		// through the view tags, while each view's id holds the row index.
		class DimmerTag {
			public SeekBar seekBar;
			public Button button;
			public int[] values;
		}
		DimmerTag tag = new DimmerTag();
		tag.seekBar = seekBar;
		tag.button = btn;
		tag.values = holder.clickCounts;
		int dimmerValue = tag.values[position];

		// A stored value above 0 reopens with the button on and the slider at value - 2; otherwise
		// the slider starts at 4 with the button off.
		if (dimmerValue > 0) {
			btn.setSelected(true);
			seekBar.setProgress((dimmerValue - offset));
		} else {
			seekBar.setProgress(4);
		}
		btn.setTag(tag);
		btn.setId(position);

		seekBar.setTag(tag);
		seekBar.setId(position);

		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				DimmerTag tag = (DimmerTag) v.getTag();
				int id = v.getId();

				// Turning the button on stores the current level; turning it off stores 0.
				v.setSelected(!v.isSelected());
				if (v.isSelected()) {
					tag.values[id] = tag.seekBar.getProgress() + offset;
				} else {
					tag.values[id] = 0;
				}
				deviceAdapter.notifyDataSetChanged();
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				DimmerTag tag = (DimmerTag) seekBar.getTag();
				int id = seekBar.getId();
				// Any slider movement stores the level and also turns the button on, so moving the
				// slider alone enables the device.
				tag.values[id] = (seekBar.getProgress()) + offset;

				tag.button.setSelected(true);
				deviceAdapter.notifyDataSetChanged();
			}
		});

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(null);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);

		dialog.show();
	}

	/**
	 * Sets the curtain position of the row's device.
	 */
	public void showCurtainDialog(final DeviceViewHolder holder, final int position) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_curtain_set);
		dialog.setCanceledOnTouchOutside(true);
		SeekBar seekBar = dialog.findViewById(R.id.dimmer_bark);
		// Progress 0 stores 0, and progress p above 0 stores p + 1, giving 0 or 2 to 10. The
		// reverse mapping below restores the slider: progress 3 stores 4, which reopens at
		// progress 3.
		seekBar.setMax(9);
		seekBar.setTag(holder);
		seekBar.setId(position);
		int clickCount = holder.clickCounts[position];

		if (clickCount > 0) {
			seekBar.setProgress((clickCount - 1));
		} else {
			seekBar.setProgress(clickCount);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				DeviceViewHolder tag = (DeviceViewHolder) seekBar.getTag();
				int id = seekBar.getId();
				int p = seekBar.getProgress();
				if (p > 0) {
					tag.clickCounts[id] = (seekBar.getProgress()) + 1;
				} else {
					tag.clickCounts[id] = seekBar.getProgress();
				}

				deviceAdapter.notifyDataSetChanged();
			}
		});

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(null);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);

		dialog.show();
	}

	/**
	 * Runs on the main thread for every request reply and first dismisses the progress dialog
	 * created for that request.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			super.handleMessage(msg);

			String jsonStr = "";
			Gson gson = new Gson();
			switch (msg.what) {
			case 0:
				// devices of the chosen group
				Respones<Device[]> respones = app.jsonParser.parseResponse((String) msg.obj, Device[].class);

				// Each reply is parsed by app.jsonParser into a Respones that holds a status flag,
				// a message and the typed data.
				Device[] devicesRespones = respones.getData();

				if (respones.getStatus() == true) {
					if (devices == null) {
						devices = new ArrayList<Device>();
					} else {
						// The list is refilled in place, so devices stays the object that onSubmit
						// and case 3 index by row.
						devices.clear();
					}

					if (devicesRespones != null) {
						for (int i = 0; i < devicesRespones.length; i++) {
							devices.add(devicesRespones[i]);
						}
					}

					// The flag is cleared first so that only the first device load after the
					// preselection requests the saved states (reply case 3).
					if (loadSceneDevices == true) {
						loadSceneDevices = false;

						String strData = "username="
								+ app.currentData.getUsername();
						strData += "&reqToken="
								+ app.currentData.getToken();
						strData += "&idScene="
								+ houses.get(houseIndex).sceneGroupList
										.get(groupIndex).getScenes()
										.get(sceneIndex).getIdScene();

						new HttpPoster().enqueue(handler, "readOneSceneCtrlDev", strData, 3);

						progressDialog = CustomProgress.create(AddSceneActivity.this,
								getResources().getString(R.string.zzhqxx), false, null);
					}
					// A new adapter is built over the refreshed list. Case 3 runs after this call
					// finishes, so it writes into this new adapter's arrays.
					deviceAdapter = new DeviceSetAdapter(getApplicationContext(), devices, ItemStyle.CHECKBOX_BUTTON, new DeviceItemClickListener());
					deviceListView.setAdapter(deviceAdapter);

				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							respones.getMsg(), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 30);
					toast.show();
				}
				break;
			// The server's message is shown whether or not the save succeeded. On success the
			// scene groups are reloaded (case 4) and result 5 is set, and case 4 then closes the
			// screen.
			case 1:
				// scene saved
				Respones<Integer> addsceneRespones = app.jsonParser.parseResponse((String) msg.obj, Integer.class);

				Toast toast = Toast.makeText(getApplicationContext(),
						addsceneRespones.getMsg(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				if (addsceneRespones.getStatus() == true) {
					String strData = "username="
							+ app.currentData.getUsername();
					strData += "&reqToken="
							+ app.currentData.getToken();
					strData += "&idFamily="
							+ houses.get(houseIndex).getId();

					progressDialog = CustomProgress.create(AddSceneActivity.this,
							getResources().getString(R.string.qsh), false, null);
					new HttpPoster().enqueue(handler, "getSceneControlID", strData, 4);

					setResult(5);
				}
				break;
			case 2:
				// scene deleted
				Respones<Integer> deleteSceneRespones = app.jsonParser.parseResponse((String) msg.obj, Integer.class);

				Toast toast2 = Toast.makeText(getApplicationContext(),
						deleteSceneRespones.getMsg(), Toast.LENGTH_SHORT);
				toast2.setGravity(Gravity.CENTER, 0, 0);
				toast2.show();

				// The deleted scene is also removed from the local model so the caller sees the
				// change without reloading.
				if (deleteSceneRespones.getStatus() == true) {
					ArrayList<Scene> sceneList = houses.get(houseIndex).sceneGroupList
							.get(groupIndex).getScenes();
					sceneList.remove(sceneIndex);

					// A group left without scenes is removed too.
					if (sceneList.size() == 0) {
						// groupIndex no longer points at a valid group after this, but the
						// activity finishes right after.
						houses.get(houseIndex).sceneGroupList
								.remove(groupIndex);
					}

					setResult(5);
					finish();
				}
				break;
			case 3:
				// the scene's saved device states
				Respones<SceneData> dataRespones = app.jsonParser.parseResponse((String) msg.obj, SceneData.class);

				// Saved device states are applied only when the status is true and data is
				// present.
				if (dataRespones.getStatus() && dataRespones.getData() != null) {
					picture = dataRespones.getData().getScenePicture();
					// The server's picture number indexes pictureIds directly, so it must be in the
					// range 0 to 7.
					sceneImageView.setImageResource(pictureIds[picture]);

					// Saved entries are matched to rows by comparing id_channel with each device's
					// control id. For example, an entry with id_channel 17 and status 6 sets row
					// j's count to 6 and ticks it when devices[j] has control id 17.
					ArrayList<SceneDevice> deviceInfos = dataRespones.getData().getListSceneDevice();
					if (devices != null && devices.size() > 0) {
						if (deviceInfos.size() > 0) {
							for (SceneDevice d : deviceInfos) {

								for (int j = 0; j < devices.size(); j++) {
									if (d.id_channel == devices.get(j).getIdCtrl()) {
										deviceAdapter.getClickCounts()[j] = d.status;
										deviceAdapter.getChecked()[j] = true;
									}
								}
							}
						}

					}
					deviceAdapter.notifyDataSetChanged();
				}
				break;
			case 4:
				// scene groups reloaded after a save
				// the list is the reply's "data" field
				try {
					// If the reply has no "data" string, jsonStr stays empty; Gson then returns
					// null, the old list is kept and the screen still closes.
					JSONObject data = new JSONObject((String) msg.obj);
					jsonStr = data.getString("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ArrayList<SceneGroup> sceneResponesList = gson.fromJson(jsonStr,
						new TypeToken<ArrayList<SceneGroup>>() {
						}.getType());
				if (sceneResponesList != null) {
					houses.get(houseIndex).sceneGroupList = sceneResponesList;
				}
				finish();
				break;

			default:
				break;
			}

		};
	};

	/**
	 * Reads the row position from the clicked view's id and the holder from its tag, then chooses
	 * an editor from the device unit code.
	 */
	class DeviceItemClickListener implements View.OnClickListener {

		public void onClick(View view) {
			int position = view.getId();
			DeviceViewHolder holder = (DeviceViewHolder) view.getTag();
			String idDevice = holder.devices.get(position).getIdDevice();

			// Characters 2 to 5 of the device id are read as hex: "AB0141CD" gives 0x141, which
			// opens the curtain dialog. An id shorter than six characters throws
			// StringIndexOutOfBoundsException, and non-hex characters throw NumberFormatException.
			int deviceUnit = Integer.valueOf(idDevice.substring(2, 6), 16);

			if (deviceUnit == 0x131 || deviceUnit == 0x132) {
				showDimmerDialog(holder, position);
			} else if (deviceUnit == 0x141 || deviceUnit == 0x142) {
				showCurtainDialog(holder, position);
			} else if (deviceUnit == 0x421) {
				showInfraredDialog(holder, position);
			} else if (deviceUnit == 0x4331 || deviceUnit == 0x4332) {
				showCurtainDialog(holder, position);
			} else if (deviceUnit == 0x4321 || deviceUnit == 0x4322 || deviceUnit == 0x4323) {
				showDimmerDialog(holder, position);
			} else {
				// Any other unit is a plain toggle: the row view's selected state sets its stored
				// value to 1 or 0.
				view.setSelected(!view.isSelected());
				holder.clickCounts[position] = view.isSelected() ? 1 : 0;
			}
		}
	}

	/**
	 * Header for edit mode, with a back button and a delete button.
	 */
	public void setTitleWithDelete(String strTitle) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(strTitle);
		headerLayout.setLeftButton(
				R.drawable.base_action_bar_back_bg_selector, null,
				new BackClickListener());
		headerLayout.setRightButton(R.mipmap.ico_delect, null,
				new DeleteClickListener());

	}

	/**
	 * Header for create mode, with only a back button.
	 */
	public void setTitleWithBack(String strTitle) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		headerLayout.setDefaultTitle(strTitle);
		headerLayout.setLeftButton(
				R.drawable.base_action_bar_back_bg_selector, null,
				new BackClickListener());
	}

	/**
	 * Asks for confirmation and then requests deletion of the scene (reply case 2); Cancel simply
	 * closes the prompt.
	 */
	public class DeleteClickListener implements HeaderLayout.RightClickListener {

		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(AddSceneActivity.this);
			builder.setTitle(getResources().getString(R.string.note));
			builder.setMessage(getResources().getString(R.string.qrsczgfz));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String strData = "username="
							+ app.currentData.getUsername();
					strData += "&reqToken="
							+ app.currentData.getToken();
					strData += "&idScene="
							+ houses.get(houseIndex).sceneGroupList
									.get(groupIndex).getScenes()
									.get(sceneIndex).getIdScene();

					new HttpPoster().enqueue(handler, "deleteSceneControl", strData, 2);

					progressDialog = CustomProgress.create(
							AddSceneActivity.this,
							getResources().getString(R.string.sc), false,
							null);
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancle),
					null);
			builder.show();

		}
	}

	/**
	 * Finishes without setting a result of its own, so the caller receives whatever result was set
	 * earlier, such as 5 after a successful save.
	 */
	public class BackClickListener implements HeaderLayout.LeftClickListener {

		public void onClick() {
			finish();
		}
	}

}

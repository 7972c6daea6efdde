/*
 * Shows and edits one house from the shared app.families list across four tabs: gateways, device
 * groups, scenes and users. onCreate picks the house by index, and loadFamilyData gives adapters
 * that house's own lists and queues five server requests whose replies reach handler, which loads
 * the data and refreshes the adapters. onTabSelect swaps adapters between one ListView and an
 * ExpandableListView used only for scenes. Row buttons on the user tab open onListButton, whose
 * accept, reject, handover and remove requests also answer through handler, which finds the row
 * again through selectedTag. Editor screens started from here report back through
 * onActivityResult.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.SceneListAdapter;
import com.welbefen.smarthome.adapter.SettingAdapter;
import com.welbefen.smarthome.adapter.UserListAdapter;
import com.welbefen.smarthome.adapter.UserListAdapter.UserTag;
import com.welbefen.smarthome.entity.DeviceGroup;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.entity.Gateway;
import com.welbefen.smarthome.entity.SceneGroup;
import com.welbefen.smarthome.entity.UserInfo;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.HeaderLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for one house, the entry at the "house" extra index in app.families, with four
 * tabs: gateways, device groups, scenes and users.
 */
public class HouseSetActivity extends Activity {
	/**
	 * Value of the state parameter in a join-request reply: 1 accepts, 2 rejects.
	 */
	private int requestState;
	/**
	 * Position of this house in houses; every list and request here goes through
	 * houses.get(houseIndex).
	 */
	private int houseIndex;
	/**
	 * Tab picked by the last onTabSelect; keeps its old value when the clicked view id matches no
	 * tab.
	 */
	private int tabType;
	private TextView addText;
	private TextView contentText;

	private ExpandableListView sceneListView;
	private LinearLayout addLayout;
	private ImageView addButton;
	private ListView listView;
	private Button [] tabButtons;
	/**
	 * Expanded groups and scroll of the scene list, saved when leaving tab 2 and reapplied by
	 * showSceneTab.
	 */
	private Parcelable sceneListState;
	private MyApp app;
	private HeaderLayout header;
	/**
	 * The same list object as app.families, so a removal here also changes the app-wide list.
	 */
	ArrayList<FamilyDetail> houses;
	/**
	 * Form parameters username, reqToken and idFamily, shared by the five loading requests.
	 */
	private String baseParams;		
	private SettingAdapter<Gateway> gatewayAdapter;
	private SettingAdapter<DeviceGroup> deviceGroupAdapter;
	private SceneListAdapter sceneAdapter;
	private UserListAdapter userAdapter;
	/**
	 * The house's member list and its pending join requests, both shown by userAdapter, so edits
	 * appear after notifyDataSetChanged.
	 */
	ArrayList<UserInfo> userList;
	ArrayList<UserInfo> requestUserList;
	private String requestUsername;
	private Dialog dialog;
	/**
	 * Tag of the row whose button opened the dialog; replies 5, 6 and 8 use its position.
	 */
	private UserTag selectedTag;
	private Toast toast;
	private ProgressBar progressBar;
	/**
	 * msg.obj holds the reply's JSON text and msg.what tells which request it answers; each reply
	 * first hides the progress bar.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			progressBar.setVisibility(View.GONE);
			// If the list no longer reaches houseIndex, as after a handover reply removes the
			// house, the screen closes instead of indexing past the end.
			if(houses.size() <= houseIndex){
				HouseSetActivity.this.finish();
				return;
			}
			try {
				JSONObject job = new JSONObject((String) msg.obj);
				// A false status only shows the server's message; data is parsed only when status
				// is true.
				if(!job.getBoolean("status")){
					toast.setText(job.getString("msg"));
					toast.show();
				}else{
					Gson gson = new Gson();
					ArrayList<Gateway.GatewayInfo> gateways = null;
					ArrayList<DeviceGroup.GroupInfo> groups;
					ArrayList<SceneGroup> scenes;
					ArrayList<UserInfo.AccountResult> users;
					String data = job.getString("data");
					switch (msg.what) {
					case 0:
						// the house's gateways
						gateways = gson.fromJson(data, new TypeToken<ArrayList<Gateway.GatewayInfo>>(){}.getType());
						houses.get(houseIndex).loadGateways(gateways);
						gatewayAdapter.notifyDataSetChanged();
						break;
					case 1:
						// device groups
						groups = gson.fromJson(data, new TypeToken<ArrayList<DeviceGroup.GroupInfo>>(){}.getType());
						houses.get(houseIndex).loadDeviceGroups(groups);
						deviceGroupAdapter.notifyDataSetChanged();
						break;
					case 2:
						// scene groups
						scenes = gson.fromJson(data, new TypeToken<ArrayList<SceneGroup>>(){}.getType());
						// A null parse keeps the old scene groups; otherwise the list object is
						// replaced, so the adapter must be given the new one.
						if(scenes != null){
							houses.get(houseIndex).sceneGroupList = scenes;
							sceneAdapter.setGroups(scenes);
						}						
						break;
					case 3:
						// users asking to join
						users = gson.fromJson(data, new TypeToken<ArrayList<UserInfo.AccountResult>>(){}.getType());
						houses.get(houseIndex).loadRequestUsers(users);
						userAdapter.notifyDataSetChanged();
						break;
					case 4:
						// the house's users
						users = gson.fromJson(data, new TypeToken<ArrayList<UserInfo.AccountResult>>(){}.getType());
						houses.get(houseIndex).loadUsers(users);
						userAdapter.notifyDataSetChanged();
						break;
					case 5:
						// join request accepted:
						// the user moves from the request list to the user list
						userList.add(requestUserList.get(selectedTag.getPosition()));
						requestUserList.remove(selectedTag.getPosition());
						userAdapter.notifyDataSetChanged();
						break;
					case 6:
						// join request rejected:
						// drop it from the request list
						requestUserList.remove(selectedTag.getPosition());
						userAdapter.notifyDataSetChanged();
						break;
					case 7:
						// administrator rights handed over:
						// the house leaves the local list and the screen closes
						houses.remove(houseIndex);
						toast.setText(job.getString("msg"));
						toast.show();
						HouseSetActivity.this.setResult(1);
						HouseSetActivity.this.finish();
						break;
					case 8:					
						// member removed:
						// drop them from the user list
						userList.remove(selectedTag.getPosition());
						userAdapter.notifyDataSetChanged();		
						toast.setText(job.getString("msg"));
						toast.show();
						break;
					default:
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		};
	};
	/**
	 * Index of the shown tab, 0 gateways to 3 users, also used as the index into tabButtons.
	 */
	private int currentTab = 0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result 1 is set whatever the child returned, so this screen's caller gets 1 once any
		// editor has come back.
		HouseSetActivity.this.setResult(1);
		switch (resultCode) {
		case 1:
			// house details changed
			((TextView)findViewById(R.id.manage_house_name)).setText(houses.get(houseIndex).getName());
			gatewayAdapter.notifyDataSetChanged();
			break;
		case 2:
			// house and all its data deleted
			finish();
			break;
		case 3:
			// a gateway changed
			gatewayAdapter.notifyDataSetChanged();
			break;
		case 4:
			// a device group changed
			deviceGroupAdapter.notifyDataSetChanged();
			break;
		case 5:
			// a scene group changed
			sceneAdapter.setGroups(houses.get(houseIndex).sceneGroupList);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_set);
		initHeader(getResources().getString(R.string.jdjtgl_title));
		
		// Index into app.families; -1 when the extra is missing.
		houseIndex = getIntent().getIntExtra("house", -1);		
		app = (MyApp) getApplication();
		houses = app.families;
		// An empty families list closes the screen before any index is used.
		if(houses.size() == 0){
			finish();
			return;
		}	
		
		// Must run before initViews, which hands gatewayAdapter to the list view.
		loadFamilyData();
		initViews();
		// One toast, centred, reused for every message by changing its text.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Opens the action dialog for a user row; its buttons depend on the row's tag.
	 * @param v the row's button, tagged with a UserTag
	 */
	public void onListButton(View v){		
		
		dialog = new Dialog(this, R.style.ChangeHomeDialog);
		dialog.setContentView(R.layout.dialog_change_home);
		Button cancle = dialog.findViewById(R.id.btn_cancle);
		Button add = dialog.findViewById(R.id.btn_add_new_home);
		Button delete = dialog.findViewById(R.id.btn_delete_new_home);
		delete.setVisibility(View.VISIBLE);
		// The tag type picks the dialog: "requestuser" rows get accept and reject, any other row
		// gets handover and delete.
		selectedTag = (UserTag) v.getTag();
		if(selectedTag.getType().equals("requestuser")){
			// Kept in a field so the accept and reject listeners send the id of the row tapped
			// now.
			requestUsername = requestUserList.get(selectedTag.getPosition()).getUserId();
			add.setText(getResources().getString(R.string.jdjtgl_msg2));
			delete.setText(getResources().getString(R.string.jdjtgl_msg3));
			delete.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					// reject
					requestState = 2;
					String _baseParams = "username="+app.currentData.getUsername();
					_baseParams += "&reqToken="+app.currentData.getToken();
					_baseParams += "&idFamily="+houses.get(houseIndex).getId();
					_baseParams += "&addUsername="+requestUsername;
					_baseParams += "&state="+requestState;
					// Reply code 6 drops the row locally once the server reports success.
					new HttpPoster().enqueue(handler, "responseToFamily", _baseParams, 6);
					dialog.dismiss();
				}
			});
			cancle.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			add.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// accept
					dialog.dismiss();					
					requestState = 1;
					String _baseParams = "username="+app.currentData.getUsername();
					_baseParams += "&reqToken="+app.currentData.getToken();
					_baseParams += "&idFamily="+houses.get(houseIndex).getId();
					_baseParams += "&addUsername="+requestUsername;
					_baseParams += "&state="+requestState;
					// Reply code 5 moves the user from the request list into the member list.
					new HttpPoster().enqueue(handler, "responseToFamily", _baseParams, 5);
				}
			});
		}else {
			add.setText(getResources().getString(R.string.jdjtgl_msg4));
			delete.setText(getResources().getString(R.string.delete));
			add.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// hand the administrator rights to this user
					AlertDialog.Builder builder = new AlertDialog.Builder(HouseSetActivity.this);
					builder.setTitle(getResources().getString(R.string.fm_zyglyqx));
					builder.setMessage(getResources().getString(R.string.fm_msg));
					builder.setPositiveButton(getResources().getString(R.string.xtxx_del_yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs only after the confirm dialog's positive button; reply 7
							// removes the house and closes this screen.
							UserInfo moveUser = userList.get(selectedTag.getPosition());
							String _baseParams = "username="+app.currentData.getUsername();
							_baseParams += "&reqToken="+app.currentData.getToken();
							_baseParams += "&idFamily="+houses.get(houseIndex).getId();
							_baseParams += "&moveusername="+moveUser.getUserId();
							_baseParams += "&state=1";
							new HttpPoster().enqueue(handler, "controlToFamily", _baseParams, 7);
							dialog.dismiss();								
						}
					});		
					builder.setNegativeButton(getResources().getString(R.string.cancle), null);
					builder.show();
				}
			});
			delete.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// remove the user from the house
					UserInfo deleteUser = (UserInfo) userAdapter.getItem(selectedTag.getPosition());	
					String _baseParams = "username="+ app.currentData.getUsername() ;
					_baseParams +="&reqToken="+app.currentData.getToken();
					_baseParams +="&idFamily="+houses.get(houseIndex).getId();
					_baseParams +="&moveusername="+deleteUser.getUserId();
					_baseParams +="&state=2";
					new HttpPoster().enqueue(handler, "controlToFamily", _baseParams, 8);
					dialog.dismiss();	
				}
			});
			cancle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}
	public void onTabSelect(View view) {		
		// Save the scene list's state before leaving tab 2, so coming back restores open groups
		// and scroll.
		if(currentTab == 2){
			sceneListState = sceneListView.onSaveInstanceState();
		}
		switch (view.getId()) {
		case R.id.btn_gateway:
			tabType = 0;
			showGatewayTab();
			break;
		case R.id.btn_device:
			tabType = 1;
			showDeviceTab();
			break;
		case R.id.btn_scene:
			tabType = 2;
			showSceneTab();
			break;
		case R.id.btn_user_manager:
			tabType = 3;
			showUserTab();
			break;
		default:
			break;
		}
		
		// The old button is deselected before the new one is selected, so picking the same tab
		// twice leaves it selected.
		tabButtons[currentTab].setSelected(false);
		tabButtons[tabType].setSelected(true);	
		currentTab = tabType;
		// Called after currentTab is updated, because updateTabVisibility decides by currentTab.
		updateTabVisibility(currentTab);
	}
	
	private void showDeviceTab(){
		addText.setText(getResources().getString(R.string.fm_tjfz));
		contentText.setText(getResources().getString(R.string.fm_yydfz));
		listView.setAdapter(deviceGroupAdapter);		
	}	
	private void showGatewayTab(){
		addText.setText(getResources().getString(R.string.jdjtgl_addgateway));
		contentText.setText(getResources().getString(R.string.jdjtgl_msg1));
		listView.setAdapter(gatewayAdapter);
	}
	private void showSceneTab(){
		addText.setText(getResources().getString(R.string.fm_tjqjms));
		contentText.setText(getResources().getString(R.string.fm_yydqjms));
		sceneListView.setAdapter(sceneAdapter);
		if(sceneListState != null){
			// Applied after setAdapter so the saved expansion and scroll apply to the newly set
			// adapter.
			sceneListView.onRestoreInstanceState(sceneListState);
		}
	}
	private void showUserTab(){
		contentText.setText(getResources().getString(R.string.fm_cjtxdyh));
		// Users can't be added here, so the add row is hidden; updateTabVisibility shows it again
		// for tabs 0 to 2.
		addLayout.setVisibility(View.GONE);
		listView.setAdapter(userAdapter);
	}
	private void initViews(){
		progressBar = this.findViewById(R.id.img_load);
		// Visible until the first reply reaches handler, which hides it.
		progressBar.setVisibility(View.VISIBLE);
		TextView houseText = findViewById(R.id.manage_house_name);		
		houseText.setText(houses.get(houseIndex).getName());
		findViewById(R.id.manage_house).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HouseSetActivity.this, HouseInfoActivity.class);
				intent.putExtra("house", houseIndex);
				// HouseInfoActivity may return 1 (name changed) or 2 (house deleted), handled in
				// onActivityResult.
				HouseSetActivity.this.startActivityForResult(intent,1);
			}
		});		
		tabButtons = new Button[4];
		tabButtons[0] = this.findViewById(R.id.btn_gateway);
		tabButtons[1] = this.findViewById(R.id.btn_device);
		tabButtons[2] = this.findViewById(R.id.btn_scene);
		tabButtons[3] = this.findViewById(R.id.btn_user_manager);
		// The gateway tab is shown first, matching currentTab 0.
		tabButtons[0].setSelected(true);
		addLayout = this.findViewById(R.id.layout_add);
		addButton = this.findViewById(R.id.iv_add);
		addButton.setOnClickListener(new AddButtonClickListener());
		addText = this.findViewById(R.id.tv_add_text);		
		contentText = this.findViewById(R.id.tv_content);
		listView = this.findViewById(R.id.lv_content);
		listView.setOnItemClickListener(new ListItemClickListener());
		sceneListView = this.findViewById(R.id.elv_content);
		// A null indicator hides the default expand arrow on scene groups.
		sceneListView.setGroupIndicator(null);
		sceneListView.setOnChildClickListener(new SceneChildClickListener());
		showGatewayTab();
		updateTabVisibility(currentTab);
	}
	private void loadFamilyData(){
		// Adapters are given the house's own lists; handler calls load* on the house and then only
		// notifyDataSetChanged, so rows come from these lists.
		ArrayList<Gateway> gateways = houses.get(houseIndex).gatewayList;
		ArrayList<DeviceGroup> groups = houses.get(houseIndex).deviceGroupList;
		userList = houses.get(houseIndex).userList;
		requestUserList =  houses.get(houseIndex).requestUserList;			
		baseParams = "username="+app.currentData.getUsername();
		baseParams += "&reqToken="+app.currentData.getToken();
		baseParams += "&idFamily="+houses.get(houseIndex).getId();
		// Five loads tagged 0 to 4, matching handler's cases: gateways, device groups, scenes,
		// join requests, members.
		new HttpPoster().enqueue(handler, "listGatewayAndState", baseParams, 0);
		new HttpPoster().enqueue(handler, "getGroupList", baseParams, 1);
		new HttpPoster().enqueue(handler, "getSceneControlID", baseParams, 2);
		new HttpPoster().enqueue(handler, "watchToFamily", baseParams, 3);
		new HttpPoster().enqueue(handler, "showFamilyuser", baseParams, 4);
		
		deviceGroupAdapter = new SettingAdapter<DeviceGroup>(this, groups, getResources().getString(R.string.xgfz));
		gatewayAdapter = new SettingAdapter<Gateway>(this, gateways, getResources().getString(R.string.fm_wggl));
		sceneAdapter = new SceneListAdapter(this, houses.get(houseIndex).sceneGroupList);
		userAdapter = new UserListAdapter(this, userList, requestUserList);
	}
	
	/**
	 * Decides by currentTab: tabs 0 to 2 show the add row, tab 2 swaps in the scene list, and tab
	 * 3 leaves the add row as showUserTab set it.
	 */
	private void updateTabVisibility(int tab){
		int visible = View.VISIBLE;
		int gone = View.GONE;
		switch (currentTab) {
		case 0:
			addLayout.setVisibility(visible);
			sceneListView.setVisibility(gone);
			listView.setVisibility(visible);
			break;
		case 1:
			addLayout.setVisibility(visible);
			sceneListView.setVisibility(gone);
			listView.setVisibility(visible);
			break;
		case 2:
			addLayout.setVisibility(visible);
			listView.setVisibility(gone);
			sceneListView.setVisibility(visible);
			break;
		case 3:
			listView.setVisibility(visible);
			sceneListView.setVisibility(gone);
			break;
		default:
			break;
		}
	}
	public void initHeader(String title){
		header = findViewById(R.id.common_actionbar);
		header.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		header.setTitleAndLeftButton(title,R.drawable.base_action_bar_back_bg_selector, null, new HouseBackListener());
	}
	
	/**
	 * Row taps open an editor only on tabs 0 and 1; on other tabs a tap does nothing here.
	 */
	class ListItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			Intent intent = null;
			switch(currentTab){			
			case 0:
				intent = new Intent(HouseSetActivity.this, GatewayManagerActivity.class);
				intent.putExtra("infoType", 1);
				intent.putExtra("house", houseIndex);
				// The row position is passed as the gateway index, which matches the house's
				// gateway list the adapter shows.
				intent.putExtra("gateway", position);
				HouseSetActivity.this.startActivityForResult(intent,1);
				break;					
			case 1:
				intent = new Intent(HouseSetActivity.this, AddDeviceGroupActivity.class);
				intent.putExtra("house", houseIndex);
				intent.putExtra("group", position);
				intent.putExtra("isCreat", false);
				HouseSetActivity.this.startActivityForResult(intent,1);
				break;
			default:
				break;
			}
			
		}
		
	}
	/**
	 * Opens a create screen for the shown tab; tab 3 hides the add row, so it has no case.
	 */
	class AddButtonClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (currentTab) {
			case 0:
				// On tab 0 a new gateway is added through HouseInfoActivity, with infoType 1 and
				// isCreat true.
				intent = new Intent(HouseSetActivity.this, HouseInfoActivity.class);
				intent.putExtra("infoType", 1);
				intent.putExtra("house", houseIndex);
				intent.putExtra("isCreat", true);
				HouseSetActivity.this.startActivityForResult(intent,1);
				break;
			case 1:
				intent = new Intent(HouseSetActivity.this, AddDeviceGroupActivity.class);
				intent.putExtra("house", houseIndex);
				intent.putExtra("isCreat", true);
				HouseSetActivity.this.startActivityForResult(intent,1);
				break;
			case 2:
				intent = new Intent(HouseSetActivity.this, AddSceneActivity.class);
				intent.putExtra("house", houseIndex);
				intent.putExtra("isCreat", true);
				HouseSetActivity.this.startActivityForResult(intent,1);
				break;
			default:
				break;
			}
			
		}		
	}
	public class HouseBackListener implements HeaderLayout.LeftClickListener{
		@Override
		public void onClick() {								
			HouseSetActivity.this.finish();
		}		
	}
	/**
	 * Opens a scene of a scene group for editing.
	 *
	 */
	class SceneChildClickListener implements OnChildClickListener{
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			Intent intent;
			intent = new Intent(HouseSetActivity.this, AddSceneActivity.class);
			intent.putExtra("house", houseIndex);
			intent.putExtra("isCreat", false);
			intent.putExtra("group", groupPosition);
			intent.putExtra("scene", childPosition);
			HouseSetActivity.this.startActivityForResult(intent,1);
			// Returning false leaves the click unconsumed.
			return false;
		}		
	}
}

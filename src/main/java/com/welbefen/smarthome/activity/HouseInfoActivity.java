package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Gateway;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.scan.CaptureActivity;
import com.welbefen.smarthome.utlis.SpacedTextFormatter;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Edits a family (infoType 0) or a gateway (1), or swaps a gateway's ID (2). It reads and changes
 * the shared app.devices list in place, so other screens see every change made here.
 */
public class HouseInfoActivity extends Activity {
	private HeaderLayout headerLayout;
	
	private EditText houseNameInput;	// 名称
	private EditText houseIdInput;	// ID
	private Button changeButton;	// 更换网关
	private RelativeLayout nameLayout;
	private RelativeLayout idLayout;
	private ImageView scanButton;
	
	private boolean isCreating;
	private int houseIndex;
	private int gatewayIndex;
	private int infoType;	// 0家庭基本信息   1网关基本信息   2更换网关
		
	// Server通讯
	private String username;
	private int familyId;
	private String token;
	private Toast toast;
	public CustomProgress progress;
	private HouseInfoActivity activity;	
	
	private MyApp app;
	List<FamilyDetail> houses;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This switches on resultCode, not requestCode. Code 1 comes back from the swap screen
		// after it has written the new ID into the shared list, so the ID is re-read from there.
		// Code 2 comes from the scanner.
		switch (resultCode) {
		case 1:
			if (infoType == 1 && !isCreating)
				houseIdInput.setText(houses.get(houseIndex).gatewayList.get(gatewayIndex).getId());
			break;
		case 2:
			// The scan is uppercased because submit only accepts A-Z and 0-9.
			houseIdInput.setText(data.getStringExtra("idScan").toUpperCase());
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_house_info);
		
		activity = this;
		Intent intent = getIntent();
		isCreating = intent.getBooleanExtra("isCreat", false);
		houseIndex = intent.getIntExtra("house", -1);
		gatewayIndex = intent.getIntExtra("gateway", -1);
		infoType = intent.getIntExtra("infoType", 0);
		
		app = (MyApp) getApplication();
		username = app.currentData.getUsername();	
		houses = app.devices;
		// Editing looks families up by houseIndex, so there is nothing to show when the list is
		// empty. Only creating a family can go ahead with no families.
		if (houses.size() == 0 && !isCreating) {
			finish();
			return;
		}
		token = app.currentData.getToken();
		initViews();

		// One toast is reused, so a new message replaces the one showing instead of queueing
		// behind it.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);		
		toast.setGravity(Gravity.CENTER, 0, 0);
	}
	
	public void onScan(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 2);
	}
	
	/* 提交 */
	public void onSubmit(View view) {
		// Each request's last argument is the Message.what code that handler branches on. The
		// codes are 0 create family, 1 add gateway, 2 delete family, 3 delete gateway, 4 rename
		// family, 5 rename gateway and 6 swap gateway.
		switch (infoType) {		
		case 0:	// 家庭基本信息
			String appendString = "username=" + username + "&reqToken=" + token;
			String regex;
			Locale locale = getResources().getConfiguration().locale;
			// This is the country code of the locale, not its language.
			String language = locale.getCountry();
			if (language.equals("CN")) {
				regex = "^[a-zA-Z0-9_Α-￥A-Za-z0-9]{1,10}$";
			} else {
				// matches() needs the whole input to fit, so outside CN any 1 to 10 characters
				// pass. For example, "My Home 1" (9 characters) passes.
				regex = "[\\s\\S]{1,10}$";
			}
			// 产生正则表达式规则
			Pattern pattern = Pattern.compile(regex);
			// 使用正则表达式规则进行字符串比对
			Matcher matcher = pattern.matcher(houseNameInput.getText()
					.toString());
			if (!matcher.matches()) {
				toast.setText(getResources().getString(R.string.bnytszf));
				toast.show();
				return;
			}
			// The progress dialog is created before the request because handler dismisses it on
			// every reply.
			progress = CustomProgress.create(HouseInfoActivity.this,
					getResources().getString(R.string.zzbc), false, null);
			if (isCreating) {
				appendString += "&familyName=" + Uri.encode(houseNameInput.getText().toString());
				new HttpPoster().enqueue(handler, "createToFamily", appendString, 0);
			} else {
				appendString += "&idFamily=" + houses.get(houseIndex).getId();
				appendString += "&nameFamily=" + Uri.encode(houseNameInput.getText().toString());
				new HttpPoster().enqueue(handler, "updateFamilyName", appendString, 4);
			}
			break;
		case 1:	// 网关基本信息
			String GatewayName = houseNameInput.getText().toString();
			if (GatewayName == null || "".equals(GatewayName)) {
				houseNameInput.setError(getString(R.string.wgmcbwk));
				return;
			}
			Pattern pattern01 = Pattern.compile("^[a-zA-Z0-9_Α-￥A-Za-z0-9]{1,16}$");
			boolean isName = pattern01.matcher(GatewayName).matches();
			if (!isName) {
				houseNameInput.setError(getString(R.string.wgmxz));
				return;
			}
			// Spaces are removed and letters uppercased before checking. For example, "ab12 cd34
			// ef56 gh78" becomes "AB12CD34EF56GH78", which is 16 characters and passes.
			String houseId = houseIdInput.getText().toString().replace(" ", "").toUpperCase();
			if (isCreating) {
				Pattern idPattern = Pattern.compile("^[A-Z0-9]{16}$");
				Matcher idMatcher = idPattern.matcher(houseId);
				// An empty ID gets its own message here instead of the format error below.
				if (houseId == null || houseId.equals("")) {
					houseIdInput.setError(getString(R.string.wgmcbwk));
					houseIdInput.requestFocus();
					return;
				}
				boolean isMatch = idMatcher.matches();
				if (isMatch) {
					progress = CustomProgress.create(HouseInfoActivity.this, getResources().getString(R.string.zzbc), false, null);
					// Adding a gateway needs a valid houseIndex from the caller.
					familyId = houses.get(houseIndex).getId();
					String appendString2 = "idFamily=" + familyId + "&idGateway="
							+ houseId + "&nameGateway="
							+ houseNameInput.getText().toString()
							+ "&reqToken=" + token + "&username="
							+ username;
					new HttpPoster().enqueue(handler, "addGateway", appendString2, 1);
				} else {
					houseIdInput.setError(getString(R.string.wgidxz));
					houseIdInput.requestFocus();
				}
				
			} else {
				progress = CustomProgress.create(HouseInfoActivity.this, getResources().getString(R.string.zzbc), false, null);
				String appendString5 = "username=" + username + "&idGateway="
				+ houseId + "&nameGateway="
				+ houseNameInput.getText().toString()
				+ "&reqToken=" + token;
				new HttpPoster().enqueue(handler, "updateGatewayName", appendString5, 5);
				
			}
			break;
		case 2: // 更换网关
			Pattern pattern02 = Pattern.compile("^[A-Z0-9]{16}$");
			// 获得扫描ID
			String id = houseIdInput.getText().toString().replace(" ", "").toUpperCase();
			boolean isId = pattern02.matcher(id).matches();
			if (!isId) {
				houseIdInput.setError(getString(R.string.wgidxz));
				return;
			} 
			progress = CustomProgress.create(this, getResources().getString(R.string.zzbc), false, null);
			String appendString3 = "username=" + username + "&reqToken=" + token
					+ "&idGateway=" + id
					+ "&oldIdGateway="
					+ houses.get(houseIndex).gatewayList.get(gatewayIndex)
							.getId();
			new HttpPoster().enqueue(handler, "updateGateway", appendString3, 6);
			break;
		}
	}

	public void setupBackTitleBar(String title){
		headerLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		headerLayout.setTitleAndLeftButton(title,//标题
				 R.drawable.base_action_bar_back_bg_selector,//左边按钮背景
				null,//标题跟背景
				new HeaderLayout.LeftClickListener() {//左跳转事件
					@Override
					public void onClick() {//返回方法
						finish();
					}
				});
	}
	
	private void initViews() {
		houseNameInput = (EditText) findViewById(R.id.house_name);
		houseIdInput = (EditText) findViewById(R.id.house_id);
		scanButton = (ImageView) findViewById(R.id.imgbtn_scan);
		nameLayout = (RelativeLayout) findViewById(R.id.layout_name);
		changeButton = (Button) findViewById(R.id.btn_change);
		changeButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// This opens this same screen in swap mode. The resultCode 1 it returns is handled
				// in onActivityResult.
				Intent intent = new Intent(HouseInfoActivity.this, HouseInfoActivity.class);
				intent.putExtra("infoType", 2);
				intent.putExtra("house", houseIndex);
				intent.putExtra("gateway", gatewayIndex);
				startActivityForResult(intent, 1);
			}
		});
		
		switch (infoType) {
		case 0:	// 家庭基本信息
			if (isCreating) {	// 创建家庭
				setupBackTitleBar(getResources().getString(R.string.jtjdjbxx_title));
				idLayout = (RelativeLayout) findViewById(R.id.id_layout);
				// INVISIBLE keeps the row's space in the layout, where GONE would not.
				idLayout.setVisibility(View.INVISIBLE);
				houseNameInput.setText("");
			} else {	// 修改家庭
				setupDeleteTitleBar(getResources().getString(R.string.jtjdjbxx_title));
				houseNameInput.setText(houses.get(houseIndex).getName());
				houseIdInput.setText("" + houses.get(houseIndex).getId());
				houseIdInput.setEnabled(false);
			}
			scanButton.setVisibility(View.GONE);	
			break;
		
		case 1:	// 网关基本信息
			SpacedTextFormatter.addGroupingSpaces(houseIdInput);
			houseNameInput.setHint(getResources().getString(R.string.wgjbxx_qsr));
			if (isCreating) {	// 创建网关
				setupBackTitleBar(getResources().getString(R.string.wgjbxx_title));
				houseNameInput.setText("");
				houseIdInput.setText("");
			}else {
				setupDeleteTitleBar(getResources().getString(R.string.wgjbxx_title));
				changeButton.setVisibility(View.VISIBLE);
				scanButton.setVisibility(View.GONE);
				houseNameInput.setText(houses.get(houseIndex).gatewayList.get(gatewayIndex).getName());
				houseIdInput.setText(houses.get(houseIndex).gatewayList.get(gatewayIndex).getId());
				// An existing gateway's ID cannot be typed in. It only changes through the swap
				// button.
				houseIdInput.setEnabled(false);
			}
			break;
			
		case 2:	// 更换网关
			SpacedTextFormatter.addGroupingSpaces(houseIdInput);
			setupBackTitleBar(getResources().getString(R.string.wgjbxx_thwg));
			houseIdInput.setText("");
			nameLayout.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	public void setupDeleteTitleBar(String title){
		headerLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(title);
		headerLayout.setRightButton(R.mipmap.ico_delect, null, new HouseInfoActivity.DeleteClickListener());
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, null, new HeaderLayout.LeftClickListener() {//左跳转事件
			@Override
			public void onClick() {//返回方法
				finish();
			}
		});
	}
	
	/**
	 * Only setupDeleteTitleBar installs this listener, and that only happens when editing an
	 * existing family or gateway, so infoType 2 never gets here.
	 */
	class DeleteClickListener implements HeaderLayout.RightClickListener{

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HouseInfoActivity.this);
			switch (infoType) {
			case 0:	// 删除家庭
				builder.setTitle(getResources().getString(R.string.scjt));
				builder.setMessage(getResources().getString(R.string.sure_scjt));
				break;
			case 1:	// 删除网关
				builder.setTitle(getResources().getString(R.string.delet_wg));
				builder.setMessage(getResources().getString(R.string.delet_wg_sure));
				break;
			}
			
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String username = "username=" + app.currentData.getUsername();
					String appendString = username	+ "&reqToken=" + token;	
					switch (infoType) {
					case 0:
						String appendString1 = appendString + "&idFamily="
								+ houses.get(houseIndex).getId();
						new HttpPoster().enqueue(handler, "deleteFamily", appendString1, 2);
						break;
					case 1:
						
						String appendString2 = appendString + "&idGateway="
								+ houses.get(houseIndex).gatewayList.get(gatewayIndex).getId();
						new HttpPoster().enqueue(handler, "deleteGateway", appendString2, 3);
						break;
					}
					// This runs in the same main-thread click as the enqueue, so progress is set
					// before handler can take the reply.
					progress = CustomProgress.create(HouseInfoActivity.this, getResources().getString(R.string.sc), false, null);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancle), null);
			builder.show();
		}
		
	}
	
	// 向Server发送协议后，处理回传数据
	Handler handler = new Handler() {
		// This runs on the main thread. A failed status shows the server message and keeps the
		// screen open. A reply that can't be parsed is only printed.
		public void handleMessage(Message msg) {
			// 处理消息
			super.handleMessage(msg);
			progress.dismiss();
			try {
				JSONObject obj = new JSONObject((String) msg.obj);
				boolean status = obj.getBoolean("status");
				Toast toast = Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if (status) {
					switch(msg.what) {
					case 0:
						familyId = obj.getInt("data");
						// The new family is appended, so its index is size() - 1.
						houses.add(new FamilyDetail(houseNameInput.getText().toString(), familyId, null));
						// When this is the only family, its name is saved as the session's family
						// name.
						if (houses.size() == 1) {
							app.currentData.getUserMsg().setFamilyName(houseNameInput.getText().toString());
							SessionStore.saveCurrentData(activity, app.currentData);
						}
						
						Intent intent = new Intent(HouseInfoActivity.this, HouseSetActivity.class);
						intent.putExtra("house", houses.size() - 1);
						startActivity(intent);
						setResult(1);	// 返回需要刷新数据的结果
						break;
					case 1:
						houses.get(houseIndex).gatewayList.add(new Gateway(houseNameInput
										.getText().toString(), houseIdInput
										.getText().toString().replace(" ", "").toUpperCase(), 1, null));
						Intent intent1 = new Intent(HouseInfoActivity.this,
								GatewayManagerActivity.class);
						intent1.putExtra("gateway", houses.get(houseIndex).gatewayList.size() - 1);
						intent1.putExtra("house", houseIndex);
						startActivity(intent1);
						setResult(3);	// 返回需要刷新数据的结果
						break;
						
					case 2:
						// After a delete, the session family name becomes the first remaining
						// family's name, or empty when none are left.
						houses.remove(houseIndex);	
						if (houses.size() == 0) {
							app.currentData.getUserMsg().setFamilyName("");
							SessionStore.saveCurrentData(activity, app.currentData);
						} else {
							app.currentData.getUserMsg().setFamilyName(houses.get(0).getName());
							SessionStore.saveCurrentData(activity, app.currentData);
						}
							
						setResult(2);	// 返回需要刷新数据的结果
						break;
					case 3:
						houses.get(houseIndex).gatewayList
								.remove(gatewayIndex);
						setResult(2);	// 返回需要刷新数据的结果
						break;
					case 4:
						houses.get(houseIndex).setName(houseNameInput.getText().toString());
						if (houses.size() == 1) {
							app.currentData.getUserMsg().setFamilyName(houseNameInput.getText().toString());
							SessionStore.saveCurrentData(activity, app.currentData);
						}
						setResult(1);	// 返回需要刷新数据的结果
						break;
					case 5:
						houses.get(houseIndex)
								.gatewayList.get(gatewayIndex)
								.setName(houseNameInput.getText().toString());
						setResult(1);	// 返回需要刷新数据的结果
						break;
					case 6:
						// The new ID goes through the same normalization used on submit, so the
						// list matches what was sent.
						String gatewayId = houseIdInput.getText().toString()
								.replace(" ", "").toUpperCase();
						houses.get(houseIndex).gatewayList
								.get(gatewayIndex).setId(gatewayId);
						setResult(1);	// 返回需要刷新数据的结果
						break;
					}
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}

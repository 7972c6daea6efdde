/*
 * Runs one screen that, depending on an integer mode from the launching intent, creates or renames
 * a family, adds or renames a gateway, replaces a gateway's ID, or deletes a family or gateway.
 * onCreate reads the mode and list indexes, and initViews shapes the layout for that mode.
 * onSubmit or the delete dialog then validates input and queues a form-style body through
 * HttpPoster, tagged with a request code. The handler parses the JSON reply and, on success, uses
 * that code to apply the same change to houses, save the family name through SessionStore when
 * needed, set a result code for the caller and finish.
 */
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
 * the shared app.families list in place, so other screens see every change made here.
 */
public class HouseInfoActivity extends Activity {
	private HeaderLayout headerLayout;
	
	private EditText houseNameInput;	// family or gateway name
	private EditText houseIdInput;	// family or gateway ID
	private Button changeButton;	// swap the gateway
	private RelativeLayout nameLayout;
	private RelativeLayout idLayout;
	private ImageView scanButton;
	
	/**
	 * True when adding a new family or gateway rather than editing one; read from the "isCreat"
	 * extra and false when it is absent.
	 */
	private boolean isCreating;
	/**
	 * Position in houses of the family being edited, or of the family that owns the gateway; -1
	 * when not supplied, which only creating a family leaves unused.
	 */
	private int houseIndex;
	private int gatewayIndex;
	private int infoType;	// 0 family, 1 gateway, 2 swap a gateway
		
	// for the server requests
	private String username;
	/**
	 * Taken from the family that receives a new gateway, or from the "data" value the server
	 * returns after creating a family.
	 */
	private int familyId;
	private String token;
	private Toast toast;
	public CustomProgress progress;
	private HouseInfoActivity activity;	
	
	private MyApp app;
	List<FamilyDetail> houses;

	/**
	 * Dispatches on the result code, not the request code. Code 1 is what a swap screen started by
	 * changeButton sets after updating the shared list. Code 2 is read as a scan result with an
	 * "idScan" extra, upper-cased to fit the ID pattern in onSubmit.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1:
			// Only an edited gateway shows a stored ID, so the disabled field is reloaded from the
			// list; in other modes the field is left alone.
			if (infoType == 1 && !isCreating)
				houseIdInput.setText(houses.get(houseIndex).gatewayList.get(gatewayIndex).getId());
			break;
		case 2:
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
		houses = app.families;
		// Edit modes index into houses, so with no families the screen closes before initViews
		// could read an entry; the return keeps the rest of onCreate from running.
		if (houses.size() == 0 && !isCreating) {
			finish();
			return;
		}
		token = app.currentData.getToken();
		initViews();

		// One reused, centered toast for validation messages; the handler builds its own toast for
		// server replies.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);		
		toast.setGravity(Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Request code 2 is never checked, because onActivityResult switches on the result code only.
	 */
	public void onScan(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Each branch validates input for the current mode, creates progress and then queues a request
	 * whose last argument is the code the handler switches on: 0 create family, 4 rename family, 1
	 * add gateway, 5 rename gateway, 6 swap ID.
	 */
	public void onSubmit(View view) {
		switch (infoType) {		
		case 0:	// family
			String body = "username=" + username + "&reqToken=" + token;
			String regex;
			// The accepted family name depends on the locale's country. With CN the whole name
			// must match a fixed character class of 1 to 10 characters; elsewhere any 1 to 10
			// characters pass. Example: "Summer House" has 12 characters and is rejected either
			// way.
			Locale locale = getResources().getConfiguration().locale;
			String country = locale.getCountry();
			if (country.equals("CN")) {
				regex = "^[a-zA-Z0-9_Α-￥A-Za-z0-9]{1,10}$";
			} else {
				regex = "[\\s\\S]{1,10}$";
			}
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(houseNameInput.getText()
					.toString());
			if (!matcher.matches()) {
				toast.setText(getResources().getString(R.string.bnytszf));
				toast.show();
				return;
			}
			// progress must exist before the request is queued, since the handler dismisses it on
			// every reply.
			progress = CustomProgress.create(HouseInfoActivity.this,
					getResources().getString(R.string.zzbc), false, null);
			if (isCreating) {
				// Only the family name is passed through Uri.encode before it goes into the body.
				body += "&familyName=" + Uri.encode(houseNameInput.getText().toString());
				new HttpPoster().enqueue(handler, "createToFamily", body, 0);
			} else {
				body += "&idFamily=" + houses.get(houseIndex).getId();
				body += "&nameFamily=" + Uri.encode(houseNameInput.getText().toString());
				new HttpPoster().enqueue(handler, "updateFamilyName", body, 4);
			}
			break;
		case 1:	// gateway
			// An empty name gets its own message before the pattern check, which allows 1 to 16
			// characters from its class.
			String gatewayName = houseNameInput.getText().toString();
			if (gatewayName == null || "".equals(gatewayName)) {
				houseNameInput.setError(getString(R.string.wgmcbwk));
				return;
			}
			Pattern namePattern = Pattern.compile("^[a-zA-Z0-9_Α-￥A-Za-z0-9]{1,16}$");
			boolean isName = namePattern.matcher(gatewayName).matches();
			if (!isName) {
				houseNameInput.setError(getString(R.string.wgmxz));
				return;
			}
			// The ID may be shown or typed with spaces, so they are stripped and the text is
			// upper-cased. Example: "ab12 cd34 ef56 gh78" becomes "AB12CD34EF56GH78", which is 16
			// characters and matches [A-Z0-9]{16}.
			String houseId = houseIdInput.getText().toString().replace(" ", "").toUpperCase();
			if (isCreating) {
				Pattern idPattern = Pattern.compile("^[A-Z0-9]{16}$");
				Matcher idMatcher = idPattern.matcher(houseId);
				// An empty ID gets the empty-field message and focus instead of the format
				// message.
				if (houseId == null || houseId.equals("")) {
					houseIdInput.setError(getString(R.string.wgmcbwk));
					houseIdInput.requestFocus();
					return;
				}
				boolean isMatch = idMatcher.matches();
				if (isMatch) {
					progress = CustomProgress.create(HouseInfoActivity.this, getResources().getString(R.string.zzbc), false, null);
					familyId = houses.get(houseIndex).getId();
					String addBody = "idFamily=" + familyId + "&idGateway="
							+ houseId + "&nameGateway="
							+ houseNameInput.getText().toString()
							+ "&reqToken=" + token + "&username="
							+ username;
					new HttpPoster().enqueue(handler, "addGateway", addBody, 1);
				} else {
					houseIdInput.setError(getString(R.string.wgidxz));
					houseIdInput.requestFocus();
				}
				
			} else {
				// In rename mode the ID field is disabled and filled from the list by initViews,
				// so houseId is the gateway's stored ID with its spaces removed.
				progress = CustomProgress.create(HouseInfoActivity.this, getResources().getString(R.string.zzbc), false, null);
				String renameBody = "username=" + username + "&idGateway="
				+ houseId + "&nameGateway="
				+ houseNameInput.getText().toString()
				+ "&reqToken=" + token;
				new HttpPoster().enqueue(handler, "updateGatewayName", renameBody, 5);
				
			}
			break;
		case 2: // swap a gateway
			// Swap mode checks only the new ID, because its name row is hidden; the old ID is read
			// from the list at the same indexes.
			Pattern newIdPattern = Pattern.compile("^[A-Z0-9]{16}$");
			String id = houseIdInput.getText().toString().replace(" ", "").toUpperCase();
			boolean isId = newIdPattern.matcher(id).matches();
			if (!isId) {
				houseIdInput.setError(getString(R.string.wgidxz));
				return;
			} 
			progress = CustomProgress.create(this, getResources().getString(R.string.zzbc), false, null);
			String swapBody = "username=" + username + "&reqToken=" + token
					+ "&idGateway=" + id
					+ "&oldIdGateway="
					+ houses.get(houseIndex).gatewayList.get(gatewayIndex)
							.getId();
			new HttpPoster().enqueue(handler, "updateGateway", swapBody, 6);
			break;
		}
	}

	/**
	 * Back-button-only title bar, used for creating and swapping, where there is nothing to
	 * delete.
	 */
	public void setupBackTitleBar(String title){
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		headerLayout.setTitleAndLeftButton(title,
				 R.drawable.base_action_bar_back_bg_selector,
				null,
				new HeaderLayout.LeftClickListener() {
					@Override
					public void onClick() {
						finish();
					}
				});
	}
	
	/**
	 * Must run after houses and the indexes are set, because edit modes read
	 * houses.get(houseIndex) to fill the fields.
	 */
	private void initViews() {
		houseNameInput = findViewById(R.id.house_name);
		houseIdInput = findViewById(R.id.house_id);
		scanButton = findViewById(R.id.imgbtn_scan);
		nameLayout = findViewById(R.id.layout_name);
		changeButton = findViewById(R.id.btn_change);
		// Opens this same activity in swap mode for the same family and gateway. Its success
		// result 1 triggers the ID reload in onActivityResult.
		changeButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HouseInfoActivity.this, HouseInfoActivity.class);
				intent.putExtra("infoType", 2);
				intent.putExtra("house", houseIndex);
				intent.putExtra("gateway", gatewayIndex);
				startActivityForResult(intent, 1);
			}
		});
		
		switch (infoType) {
		case 0:	// family
			if (isCreating) {	// create a family
				setupBackTitleBar(getResources().getString(R.string.jtjdjbxx_title));
				// A new family gets its ID from the server reply, so the ID row is hidden rather
				// than left empty.
				idLayout = findViewById(R.id.id_layout);
				idLayout.setVisibility(View.INVISIBLE);
				houseNameInput.setText("");
			} else {	// edit a family
				setupDeleteTitleBar(getResources().getString(R.string.jtjdjbxx_title));
				houseNameInput.setText(houses.get(houseIndex).getName());
				// The int ID is turned into text by concatenation, and the field is disabled so it
				// only displays.
				houseIdInput.setText("" + houses.get(houseIndex).getId());
				houseIdInput.setEnabled(false);
			}
			scanButton.setVisibility(View.GONE);	
			break;
		
		case 1:	// gateway
			// Grouping spaces are why onSubmit and the handler strip spaces from this field.
			SpacedTextFormatter.addGroupingSpaces(houseIdInput);
			houseNameInput.setHint(getResources().getString(R.string.wgjbxx_qsr));
			if (isCreating) {	// add a gateway
				setupBackTitleBar(getResources().getString(R.string.wgjbxx_title));
				houseNameInput.setText("");
				houseIdInput.setText("");
			}else {
				setupDeleteTitleBar(getResources().getString(R.string.wgjbxx_title));
				changeButton.setVisibility(View.VISIBLE);
				scanButton.setVisibility(View.GONE);
				houseNameInput.setText(houses.get(houseIndex).gatewayList.get(gatewayIndex).getName());
				houseIdInput.setText(houses.get(houseIndex).gatewayList.get(gatewayIndex).getId());
				houseIdInput.setEnabled(false);
			}
			break;
			
		case 2:	// swap a gateway
			SpacedTextFormatter.addGroupingSpaces(houseIdInput);
			setupBackTitleBar(getResources().getString(R.string.wgjbxx_thwg));
			houseIdInput.setText("");
			nameLayout.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * Only the edit branches of modes 0 and 1 call this, so the delete listener only has to handle
	 * those two types.
	 */
	public void setupDeleteTitleBar(String title){
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(title);
		headerLayout.setRightButton(R.mipmap.ico_delect, null, new HouseInfoActivity.DeleteClickListener());
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, null, new HeaderLayout.LeftClickListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
	}
	
	/**
	 * Asks for confirmation; on OK it queues deleteFamily with code 2 or deleteGateway with code
	 * 3.
	 */
	class DeleteClickListener implements HeaderLayout.RightClickListener{

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HouseInfoActivity.this);
			switch (infoType) {
			case 0:	// delete the family
				builder.setTitle(getResources().getString(R.string.scjt));
				builder.setMessage(getResources().getString(R.string.sure_scjt));
				break;
			case 1:	// delete the gateway
				builder.setTitle(getResources().getString(R.string.delet_wg));
				builder.setMessage(getResources().getString(R.string.delet_wg_sure));
				break;
			}
			
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String userParam = "username=" + app.currentData.getUsername();
					String body = userParam	+ "&reqToken=" + token;	
					switch (infoType) {
					case 0:
						String familyBody = body + "&idFamily="
								+ houses.get(houseIndex).getId();
						new HttpPoster().enqueue(handler, "deleteFamily", familyBody, 2);
						break;
					case 1:
						
						String gatewayBody = body + "&idGateway="
								+ houses.get(houseIndex).gatewayList.get(gatewayIndex).getId();
						new HttpPoster().enqueue(handler, "deleteGateway", gatewayBody, 3);
						break;
					}
					// Created after the request is queued. The handler runs on the main thread, so
					// the reply is processed only after this click returns, and progress exists by
					// then.
					progress = CustomProgress.create(HouseInfoActivity.this, getResources().getString(R.string.sc), false, null);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancle), null);
			builder.show();
		}
		
	}
	
	// Replies to the requests sent above.
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progress.dismiss();
			try {
				JSONObject reply = new JSONObject((String) msg.obj);
				boolean status = reply.getBoolean("status");
				Toast toast = Toast.makeText(getApplicationContext(), reply.getString("msg"), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if (status) {
					switch(msg.what) {
					case 0:
						// The new family is appended, so its index is size minus one, and that
						// index is handed to HouseSetActivity.
						familyId = reply.getInt("data");
						houses.add(new FamilyDetail(houseNameInput.getText().toString(), familyId, null));
						// A size of 1 means this is the user's only family, so its name becomes
						// the saved family name.
						if (houses.size() == 1) {
							app.currentData.getUserMsg().setFamilyName(houseNameInput.getText().toString());
							SessionStore.saveCurrentData(activity, app.currentData);
						}
						
						Intent intent = new Intent(HouseInfoActivity.this, HouseSetActivity.class);
						intent.putExtra("house", houses.size() - 1);
						startActivity(intent);
						setResult(1);	// tells the caller to refresh
						break;
					case 1:
						// The ID is stored with the same stripping and upper-casing used in the
						// request, so the list matches what the server received.
						houses.get(houseIndex).gatewayList.add(new Gateway(houseNameInput
										.getText().toString(), houseIdInput
										.getText().toString().replace(" ", "").toUpperCase(), 1, null));
						Intent managerIntent = new Intent(HouseInfoActivity.this,
								GatewayManagerActivity.class);
						managerIntent.putExtra("gateway", houses.get(houseIndex).gatewayList.size() - 1);
						managerIntent.putExtra("house", houseIndex);
						startActivity(managerIntent);
						setResult(3);	// tells the caller to refresh
						break;
						
					case 2:
						// After removal, the first remaining family's name is saved, or an empty
						// name when none remain.
						houses.remove(houseIndex);	
						if (houses.size() == 0) {
							app.currentData.getUserMsg().setFamilyName("");
							SessionStore.saveCurrentData(activity, app.currentData);
						} else {
							app.currentData.getUserMsg().setFamilyName(houses.get(0).getName());
							SessionStore.saveCurrentData(activity, app.currentData);
						}
							
						setResult(2);	// tells the caller to refresh
						break;
					case 3:
						houses.get(houseIndex).gatewayList
								.remove(gatewayIndex);
						setResult(2);	// tells the caller to refresh
						break;
					case 4:
						houses.get(houseIndex).setName(houseNameInput.getText().toString());
						// Only a sole family's rename updates the saved family name.
						if (houses.size() == 1) {
							app.currentData.getUserMsg().setFamilyName(houseNameInput.getText().toString());
							SessionStore.saveCurrentData(activity, app.currentData);
						}
						setResult(1);	// tells the caller to refresh
						break;
					case 5:
						houses.get(houseIndex)
								.gatewayList.get(gatewayIndex)
								.setName(houseNameInput.getText().toString());
						setResult(1);	// tells the caller to refresh
						break;
					case 6:
						// Same normalization as onSubmit, so the stored ID equals the one sent as
						// idGateway.
						String gatewayId = houseIdInput.getText().toString()
								.replace(" ", "").toUpperCase();
						houses.get(houseIndex).gatewayList
								.get(gatewayIndex).setId(gatewayId);
						// Result 1 lets the gateway screen that launched this swap reload the ID
						// in its onActivityResult.
						setResult(1);	// tells the caller to refresh
						break;
					}
					// Reached only on success; after a failed status the form stays open with its
					// input for correction.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}

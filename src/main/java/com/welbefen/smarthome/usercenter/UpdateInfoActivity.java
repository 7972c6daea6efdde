/*
 * User info screen: it shows the nickname, opens the nickname and password editors, and logs out.
 * onResume reads the nickname from app.currentData, so an edit saved by UpdateUserInfoActivity
 * shows on return. Logout needs a confirmation first. The yes button creates the progress dialog
 * and posts appExit with the username and token, tagged 0. Case 0 of resultHandler then stops
 * push, stops the keep-alive service, blanks the stored token and password, resets messageState
 * and replaces this screen with the login screen.
 */
package com.welbefen.smarthome.usercenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.welbefen.call.util.CallConfig;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.login.ResetPasswordActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.HashSet;

public class UpdateInfoActivity extends Activity {

	private HeaderLayout header;
	private UpdateInfoActivity self;
	private TextView usernameView;
	SharedPreferences preferences;

	private MyApp app;
	private String token;
	private CustomProgress progressDialog;

	/**
	 * Handler() binds to the looper of the thread that builds the activity, the main thread, so
	 * handleMessage can touch views and dialogs.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// progressDialog is set in the logout confirmation just before the request is
				// queued, so it exists when this reply arrives. Case 0 runs on the message code
				// alone and does not read the reply body.
				progressDialog.dismiss();
				stopPush();
				stopKeepAliveService();
				// The stored state is blanked before gotoLogin, so the login screen starts from an
				// empty token.
				clearLoginState();
				app.messageState = 0;
				gotoLogin();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the password reset screen started from change_pwd. Only a result code
		// of 1 from it is handled.
		if (requestCode == 1 && resultCode == 1) {
			String nickname = data.getStringExtra("nickname");
			usernameView.setText(nickname);
			// This passes result 1 on to whichever screen opened this one.
			setResult(1);
		}
	}

	/**
	 * Dispatches by the clicked view's id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					UpdateInfoActivity.this);
			builder.setMessage(getResources().getString(
					R.string.grxx_exit_dialog_title));

			builder.setPositiveButton(getResources().getString(
					R.string.grxx_exit_dialog_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							preferences = getSharedPreferences("data",
									Context.MODE_PRIVATE);
							token = app.currentData.getToken();
							progressDialog = CustomProgress.create(
									UpdateInfoActivity.this, getResources()
											.getString(R.string.qsh), false,
									null);
							// The fields are joined as key=value pairs separated by "&", which is
							// the params format HttpPoster.enqueue takes here.
							String params = "username=" + app.currentData.getUsername();
							params += "&reqToken=" + token;
							Log.d("input", params);
							new HttpPoster().enqueue(resultHandler, "appExit",
									params, 0);
						}
					});
			builder.setNegativeButton(getResources().getString(
					R.string.grxx_exit_dialog_cancle), null);
			builder.show();
			break;
		case R.id.change_name: // nickname

			// The "state" extra is required. "name" puts UpdateUserInfoActivity in nickname mode,
			// and no result is needed because onResume rereads the nickname.
			Intent nameIntent = new Intent(this,UpdateUserInfoActivity.class);
			nameIntent.putExtra("state", "name");
			startActivity(nameIntent);
			break;

		case R.id.change_pwd:// password, through the reset screen
			// self is this, set in onCreate.
			Intent intent = new Intent(self,ResetPasswordActivity.class);
			intent.putExtra("username",app.userPhone);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_info);
		self = this;
		app = MyApp.getInstance();
		setupHeader(getResources().getString(R.string.grxx_title));
		bindViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		usernameView.setText(app.currentData.getUserMsg().getNickName());
	}

	private void clearLoginState() {
		// The token is blanked both in prefs and in currentData. currentData is then saved so the
		// stored session also holds an empty token. The key "passworld" is used as spelled.
		PrefsUtils.putPrefString(self, "token", "");
		app.currentData.setToken("");
		SessionStore.saveCurrentData(self, app.currentData);
		PrefsUtils.putPrefString(self, "passworld", "");
		PrefsUtils.putPrefString(self, "token", "");
	}

	private void gotoLogin() {
		Intent intent = new Intent(this, MloginActivity.class);
		// CLEAR_TOP removes any activities above an existing login screen in the task. finish then
		// closes this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void stopPush() {
		JPushInterface.clearAllNotifications(getApplicationContext());
		// unbinds by setting an empty tag set
		JPushInterface.setTags(getApplicationContext(), new HashSet<String>(),
				null);
		JPushInterface.stopPush(getApplicationContext());
	}

	private void stopKeepAliveService(){
		boolean running = KeepAliveService.isServiceRunning(getApplicationContext(),
				KeepAliveService.SERVICE_CLASS_NAME);
		// The service is marked disabled in CallConfig before it is stopped. Nothing happens if it
		// is not running.
		if (running == true) {
			CallConfig.setServiceDisabled(this, true);
			KeepAliveService.stopRequestServer(getApplicationContext());  
		}
	}
	
	private void bindViews() {
		usernameView = findViewById(R.id.tv_username);
	}

	public void setupHeader(String title) {
		header = findViewById(R.id.common_actionbar);
		header.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		header.setTitleAndLeftButton(title,
				R.drawable.base_action_bar_back_bg_selector, getResources()
						.getString(R.string.grxx_back), new BackClickListener());

	}

	/**
	 * Back closes the screen without setting a result.
	 */
	public class BackClickListener implements HeaderLayout.LeftClickListener {
		@Override
		public void onClick() {
			finish();
		}
	}
}

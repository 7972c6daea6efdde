/*
 * Single edit screen whose mode comes from the "state" extra. "name" edits the nickname, "pwd"
 * asks for the old password, and any other value relabels the input for a new phone number and
 * hides the old-password row. The header's right button runs SaveClickListener. In name mode it
 * validates and posts appChangeNickname tagged 0. In pwd mode it encodes the input and posts
 * appVerifyOldPassword tagged 2. Other modes send nothing. resultHandler parses each reply as JSON
 * into Respones and branches on the tag. A passed password check opens ResetPasswordActivity, and
 * a result of 1 from it closes this screen.
 */
package com.welbefen.smarthome.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.login.ResetPasswordActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateUserInfoActivity extends Activity {

	private HeaderLayout header;
	private UpdateUserInfoActivity self;
	private RelativeLayout oldPwdLayout;
	private TextView newNameLabel;
	private EditText nameInput;
	private String token;
	private MyApp app;
	private String mode;

	private Toast toast;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. The only screen started for a result here is the reset
		// screen in case 2.
		if(resultCode == 1) {
			finish();
		}
	}

	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The reply is parsed before the switch, so every case expects msg.obj to be a JSON
			// string.
			Respones respones = app.jsonParser.parseResponse((String) msg.obj, String.class);
			switch (msg.what) {
			case 0: // nickname changed
				// The in-memory nickname is set before the status is checked. Only a true status
				// also saves the session and closes the screen.
				app.currentData.getUserMsg().setNickName(
						nameInput.getText().toString());

				// This one fixed server text is swapped for a localized string resource. Any other
				// message is shown as the server sent it.
				if (respones.getMsg().equals("更改昵称成功")) {
					toast.setText(getResources().getString(R.string.xgmc_name_msg));
				} else {
					toast.setText(respones.getMsg());
				}
				toast.show();
				if (respones.getStatus() == true) {
					app.currentData.getUserMsg().setNickName(
							nameInput.getText().toString());

					SessionStore.saveCurrentData(self,app.currentData);
					finish();
				}
				break;
			case 1: // no request here uses 1
				progressDialog.cancel();
				toast.setText(respones.getMsg());
				toast.show();
				break;
			case 2:
				// A failed old-password check is reported; a passing one opens the next step, the
				// new password, as change_pwd does.
				if (!respones.getStatus()) {
					// The fixed server text for a wrong old password is mapped to a local string
					// resource in the same way.
					if("旧密码错误".equals(respones.getMsg())){
						toast.setText(getResources().getString(R.string.rs_jmmcw));
					}else{
						toast.setText(respones.getMsg());
					}
					toast.show();
				} else {
					Intent next = new Intent(self, ResetPasswordActivity.class);
					next.putExtra("username", app.userPhone);
					// Request code 1 is not checked on return; result code 1 alone finishes this
					// screen.
					startActivityForResult(next, 1);
				}

				break;
			// Shows the server message and closes the screen, without saving the session.
			case 3:
				app.currentData.getUserMsg().setNickName(nameInput.getText().toString());

				toast.setText(respones.getMsg());
				toast.show();
				finish();
				break;
			default:
				break;
			}
		}
	};

	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_user_info);
		self = this;
		Intent intent = getIntent();
		mode = intent.getStringExtra("state");
		app = MyApp.getInstance();
		token = app.currentData.getToken();
		
		bindViews();
		// One Toast is reused, so a new message replaces the text on screen instead of queueing
		// another toast.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	private void bindViews() {
		oldPwdLayout = findViewById(R.id.rl_old_pwd);
		newNameLabel = findViewById(R.id.tv_new_name);
		nameInput = findViewById(R.id.et_new_name);
		// mode must not be null, because equals is called on it. Callers have to pass the "state"
		// extra.
		if (mode.equals("name")) {
			setupHeader(getString(R.string.xgmz_title),getString(R.string.xgmm_save));
		} else if (mode.equals("pwd")) {
			setupHeader((getString(R.string.xgmm_title)),getString(R.string.xgmz_next));
			newNameLabel.setText(getResources().getString(R.string.xgmm_old));
			nameInput
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
		}else{
			setupHeader((getResources().getString(R.string.rs_xgsj)),getString(R.string.xgmz_next));
			newNameLabel.setText(getResources().getString(R.string.rs_xsj));
			nameInput.setHint(getResources().getString(R.string.rs_xsj));
			// Phone mode hides the old-password row. Its right button says "next" like pwd mode,
			// while name mode says "save".
			oldPwdLayout.setVisibility(View.GONE);
		}
	}

	public void setupHeader(String title,String right) {
		header = findViewById(R.id.common_actionbar);
		header.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		header.setDefaultTitle(title);
		header.setRightButton(0,right,new SaveClickListener());
		header.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
				getResources().getString(R.string.xgmz_cancle), new CancelClickListener());

	}

	class CancelClickListener
			implements
				com.welbefen.smarthome.view.HeaderLayout.LeftClickListener {

		@Override
		public void onClick() {
			finish();
		}
	}

	class SaveClickListener
			implements
				com.welbefen.smarthome.view.HeaderLayout.RightClickListener {

		@Override
		public void onClick(View v) {
			if (mode.equals("name")) {
				// Empty input gets its own message here, though the pattern below would also
				// reject it, since it needs at least one character.
				if ("".equals(nameInput.getText().toString())) {
					toast.setText(getResources().getString(R.string.xgmc_name_isnull));
					toast.show();
				} else {
					// Accepts 1 to 30 characters from ASCII letters, digits, underscore, and the
					// range U+0391 to U+FFE5, which includes CJK ideographs. For example, "小明_01"
					// matches, "a b" fails on the space, and a 31-character name fails on length.
					Pattern pattern = Pattern.compile("^[a-zA-Z0-9_Α-￥A-Za-z0-9]{1,30}$");
					Matcher matcher = pattern.matcher(nameInput.getText().toString());
					if (matcher.matches()) {
						StringBuffer sb = new StringBuffer();
						// token was read once in onCreate, so a token changed later is not picked
						// up.
						sb.append("username=")
							.append(app.currentData.getUsername()).append("&")
						.append("reqToken=")
						.append(token).append("&")
						.append("nickname=")
						.append(nameInput.getText().toString());
						HttpPoster poster = new HttpPoster();
						// Tag 0 routes the reply to case 0 of resultHandler.
						poster.enqueue(resultHandler, "appChangeNickname", sb.toString(), 0);
						
					} else {
						toast.setText(getResources().getString(R.string.xgmc_name_limit));
						toast.show();
					}
				}
				
			} else if (mode.equals("pwd")){
				StringBuffer sb = new StringBuffer();
				// The old password is sent only in encoded form, through PasswordEncoder.encode.
				sb.append("username=").append(app.currentData.getUsername()).append("&")
				.append("oldPassword=").append(PasswordEncoder.encode(nameInput.getText()
						.toString())).append("&")
						.append("reqToken=").append(token);
				HttpPoster poster = new HttpPoster();
				// Tag 2 routes the reply to case 2, which either reports the error or opens the
				// reset screen.
				poster.enqueue(resultHandler, "appVerifyOldPassword", sb.toString(), 2);
				
			}
		}
		
	}

}

/*
 * Password reset screen: after checking the phone number it requests a verification code, then
 * submits phone, code, encoded new password and country code. Both requests go through HttpPoster
 * to one handler, split by msg.what 0 and 1. Each request method creates the progress dialog that
 * the handler cancels. The country fields start from SessionStore's values when present, and the
 * phone field from the "username" extra. On a successful reset the new password is kept on MyApp
 * and the screen closes.
 */
package com.welbefen.smarthome.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.CountdownButtonTimer;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.MyDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends Activity {
	private HeaderLayout mheaderLayout;
	/**
	 * Fallback when SessionStore holds no country code; initView or the picker replaces it.
	 */
	String countryCode = "44";
	private TextView tvCountry;// country
	private TextView tvCode;//dialing code
	String[] items; // country names
	String[] countryNum; // their dialing codes, in the same order
	private EditText username;//phone number
	private EditText pwd;//new password
	private EditText verify;//verification code
	private CountdownButtonTimer countDown;
	CustomProgress dialog;
	private ResetPasswordActivity _this;
	Toast toast;
	private MyApp myApp;

	String resV;

	/**
	 * Created on the main thread during construction, so replies can update views; dialog must
	 * already be assigned by onGetVerify or onSubmit.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (dialog.isShowing()) {
				dialog.cancel();
			}
			Respones response = myApp.jsonParser.decodeResponse((String) msg.obj, String.class);
			Log.d("response", "" + resV);
			switch (msg.what) {
				case 0://verification code
					if (response.getStatus()) {
						// countDown was created in onGetVerify just before this request, so it is
						// set here.
						countDown.startCountdown();
						toast.setText(getResources().getString(R.string.xgmm_messg));
						toast.show();
					} else {
						toast.setText(response.getMsg());
						toast.show();
					}
					break;
				case 1://reset password
					// Unlike registration, the message is shown whatever the status; three known
					// server texts map to localized strings, and others are shown as sent.
					String msgRES = response.getMsg();
					if ("验证码错误".equals(msgRES)) {
						toast.setText(getResources().getString(R.string.vc_iserr));
					} else if ("重置密码成功".equals(msgRES)) {
						toast.setText(getResources().getString(R.string.rs_czmmcg));
					} else if ("验证码不能为空，请先获取验证码填写后提交！".equals(msgRES)) {
						toast.setText(getResources().getString(R.string.rs_yzmbnwk));
					} else {
						toast.setText(msgRES);
					}
					toast.show();
					// Only on success is the typed password, as entered and not encoded, kept in
					// MyApp.password before the screen closes.
					if (response.getStatus()) {
						myApp.password = pwd.getText().toString();
						finish();

					}

					break;
				default:
					break;
			}

		}
	};

	/**
	 * Title bar with a back button.
	 */
	public void initHeader() {
		mheaderLayout = findViewById(R.id.common_actionbar);
		mheaderLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		mheaderLayout.setDefaultTitle(getResources().getString(R.string.res_title));
		mheaderLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, null, new HeaderLayout.LeftClickListener() {
			@Override
			public void onClick() {
				finish();
			}
		});

	}

	/**
	 * Binds the views and the country picker, with the saved country.
	 */
	private void initView() {
		tvCountry = findViewById(R.id.tv_country);
		tvCode = findViewById(R.id.tv_code);
		items = getResources().getStringArray(R.array.country_data);
		countryNum = getResources().getStringArray(R.array.country_num);
		tvCountry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MyDialog.showListDialog(items, _this, getResources().getString(R.string.select_country), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// which indexes both arrays, so country_data and country_num must share
						// length and order.
						countryCode = countryNum[which];
						tvCountry.setText(items[which]);
						tvCode.setText(countryCode);
					}
				});
			}
		});
		// Restores the saved code and country name only when the code is non-null and non-empty;
		// otherwise "44" stays.
		if (SessionStore.getCountryCode(_this) != null
				&& !"".equals(SessionStore.getCountryCode(_this))) {
			countryCode = SessionStore.getCountryCode(_this);
			tvCountry.setText(SessionStore.getCountry(_this));
			tvCode.setText(countryCode);
		}
		username = findViewById(R.id.et_username);
		// A missing "username" extra gives null, which leaves the field empty.
		username.setText(getIntent().getStringExtra("username"));
		pwd = findViewById(R.id.et_pwd);
		verify = findViewById(R.id.et_msg_verify);

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// Centered, unlike the registration screen's toast placed below the top.
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_reset_password);
		myApp = MyApp.getInstance();
		_this = this;

		initHeader();
		initView();
	}

	/**
	 * Asks for a verification code when the phone number is valid.
	 */
	public void onGetVerify(View v) {
		// Same rule as onSubmit: 1 to 20 ASCII digits, nothing else.
		Pattern p = Pattern.compile("^[0-9]{1,20}$");
		Matcher m = p.matcher(username.getText().toString());
		boolean phoneValid = m.matches();
		if (phoneValid) {
			dialog = CustomProgress.create(_this, getResources().getString(R.string.qsh),
					false, null);
			// Created before sending so the handler can start it once the server accepts the
			// request.
			countDown = new CountdownButtonTimer((Button) v,
					this.getApplication());

			// A "+" in the code is removed, e.g. "+86" becomes "86".
			String params = "countryCode=" + countryCode.replace("+", "") + "&phone=" + username.getText().toString();
			new HttpPoster().enqueue(handler, "appGetVerifyForForget", params, 0);

		} else {
			username.setError(getString(R.string.phone_is_not));

		}

	}

	/**
	 * Sets the new password when phone and password are valid.
	 */
	public void onSubmit(View v) {
		Pattern p = Pattern.compile("^[0-9]{1,20}$");
		Matcher m = p.matcher(username.getText().toString());
		boolean phoneValid = m.matches();
		if (phoneValid) {
			// Same password rule as registration: 6 to 16 letters, digits or underscores.
			boolean pwdValid = Pattern.compile("^[0-9a-zA-Z_]{6,16}$").matcher(pwd.getText().toString()).matches();
			if (pwdValid) {
				dialog = CustomProgress.create(_this, getResources().getString(R.string.qsh),
						false, null);
				String params = "phone=" + username.getText().toString();
				params += "&verifyCode=" + verify.getText().toString();
				params += "&newPassword=" + PasswordEncoder.encode(pwd.getText().toString());
				params += "&countryCode=" + countryCode.replace("+", "");
				// Code 1 sends the reply to the reset branch of handler.
				new HttpPoster().enqueue(handler, "forgetPassword", params, 1);
			} else {
				pwd.setError(getString(R.string.xgmc_name_not));
			}
		} else {
			username.setError(getString(R.string.phone_is_not));
		}

	}


}

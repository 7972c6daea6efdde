/*
 * Login screen that validates the phone number and password, passes them with the chosen country
 * code to LoginPresenter and, on success, opens one of two main screens picked by the stored
 * highMode flag. When the stored session already has a token it skips ahead to that main screen,
 * both on creation and on a new intent. A main screen that finishes with result 2 makes this
 * screen finish too. A new intent carrying isReLogin shows a dialog that repeats the login tap
 * with the remembered credentials.
 */
package com.welbefen.smarthome.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.push.PushPayload;
import com.welbefen.smarthome.utlis.DebugLog;
import com.welbefen.smarthome.utlis.NetworkHelper;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.MyDialog;

import java.util.regex.Pattern;

public class MloginActivity  extends MVPBaseActivity<LoginView, LoginPresenter> implements LoginView{
	private EditText usernameInput;
	private EditText passwordInput;
	private Button loginButton;
	Toast toast;
	boolean networkAvailable;
	//request code of the reset password screen
	private static int requestCode = 12;
	private TextView registerView ;
	private TextView findPasswordView;
	private CustomProgress progressDialog;
	private MloginActivity activity;

	private HeaderLayout headerLayout;

	MyApp myApp;
	private boolean highMode;
	/**
	 * Default dialing code, replaced by the stored code in initViews and by each pick in the
	 * country dialog; any '+' is stripped before it reaches the presenter.
	 */
	String countryCode= "44";

	private TextView countryView;
	private TextView codeView;
	/**
	 * Parallel arrays: the dialog's chosen index reads from both, so their order and length must
	 * match.
	 */
	String [] countryNames;
	String [] countryCodes;
	/***
	 * Goes straight to the main screen when a token is stored; otherwise login stays.
	 */
	private void jumpIfLoggedIn() {
		if (myApp.currentData != null  && myApp.currentData.getToken() != null && !"".equals(myApp.currentData.getToken())) {
			Intent intent = new Intent(this,highMode?MyHighMainActivity.class:MyMainActivity.class);
			// Request code 2 lets onActivityResult finish this screen when the main screen returns
			// result 2; until then this screen stays underneath.
			startActivityForResult(intent,2);
		}
	}

	private void initViews(){
		countryView = findViewById(R.id.tv_country);
		codeView = findViewById(R.id.tv_code);
		countryNames = getResources().getStringArray(R.array.country_data);
		countryCodes = getResources().getStringArray(R.array.country_num);


		countryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyDialog.showListDialog(countryNames,activity, getResources().getString(R.string.select_country), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						countryCode = countryCodes[which];
						countryView.setText(countryNames[which]);
						codeView.setText(countryCode);
						SessionStore.setCountryCode(activity,countryCode);
						SessionStore.setCountry(activity,countryNames[which]);
					}
				});
			}
		});

		// The saved country is restored only when a non-empty code is stored; otherwise the
		// default code and views stay.
		if (SessionStore.getCountryCode(activity)!=null&&!"".equals(SessionStore.getCountryCode(activity))){
			countryCode = SessionStore.getCountryCode(activity);
			countryView.setText(SessionStore.getCountry(activity));
			codeView.setText(countryCode);
		}
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// Puts the shared toast 180 dp below the top; e.g. at density 2.0 the offset is 360
		// pixels.
		toast.setGravity(Gravity.TOP, 0, (int)(180*getResources().getDisplayMetrics().density));
		loginButton = findViewById(R.id.btn_login);
		findPasswordView = findViewById(R.id.find_pwd);
		registerView = findViewById(R.id.img_register);
		usernameInput = findViewById(R.id.et_username);
		passwordInput = findViewById(R.id.et_pwd);

		usernameInput.setText(myApp.userPhone);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order, empty username, 1 to 20 digits, empty password, network,
				// and the first failure shows its toast and stops; e.g. "+44123" fails the digit
				// check because of the plus sign.
				String username = ""+ usernameInput.getText().toString().trim();
				// The password is not trimmed, so spaces count as part of it.
				String password = passwordInput.getText().toString();
				if (username.equals("")) {
					//account must not be empty
					toast.setText(getResources().getString(R.string.username));
					toast.show();
					usernameInput.requestFocus();
					passwordInput.clearFocus();
					return;
				}
				Boolean phoneValid = Pattern.compile("^[0-9]{1,20}$").matcher(username).matches();
				if(!phoneValid){
					toast.setText(getResources().getString(R.string.phone_is_not));
					toast.show();
					return;
				}

				if (password.equals("")) {
					//password must not be empty
					toast.setText(getResources().getString(R.string.pwd));
					toast.show();
					passwordInput.requestFocus();
					usernameInput.clearFocus();
					return;
				}

				networkAvailable = NetworkHelper.getInstance(getApplicationContext()).isNetworkConnected();
				if (!networkAvailable) {
					//no network
					toast.setText(getResources().getString(R.string.isConnected));
					toast.show();
					return;
				}

				// Kept in a field so hideProgress can dismiss it when the presenter reports back.
				progressDialog= CustomProgress.create(activity, getResources().getString(R.string.log_logining),false,null);
				// Remembered on the app so onNewIntent can refill both fields for a re-login.
				myApp.userPhone = username;
				myApp.password = password;
				// E.g. a stored code "+44" is sent as "44".
				presenter.login(username,password,countryCode.replace("+",""));
			}

		});

		findPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				networkAvailable = NetworkHelper.getInstance(getApplicationContext()).isNetworkConnected();
				if (!networkAvailable) {
					//no network
					toast.setText(getResources().getString(R.string.isConnected));
					toast.show();
					return;
				}
				Intent intent = new Intent(getApplication(),
						ResetPasswordActivity.class);
				intent.putExtra("username", usernameInput.getText().toString());
				// A result of 1 from this screen puts the returned username into the field; see
				// onActivityResult.
				startActivityForResult(intent,requestCode);
			}
		});
		registerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				networkAvailable = NetworkHelper.getInstance(getApplicationContext()).isNetworkConnected();
				if (!networkAvailable) {
					//no network
					toast.setText(getResources().getString(R.string.isConnected));
					toast.show();
					return;
				}
				Intent intent = new Intent(activity, RegisterActivity.class);
				intent.putExtra("islogined", false);
				startActivityForResult(intent, 1);
			}
		});
	}


	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        DebugLog.log("极光===登录界面");
        DebugLog.log("极光===notificationContent：" + PushPayload.alert);
        DebugLog.log("极光===notificationExtras：" + PushPayload.extra);
        // Both fields are refilled first, so while a re-login is already flagged, a new intent
        // does nothing beyond this.
        usernameInput.setText(myApp.userPhone);
        passwordInput.setText(myApp.password);
		if (presenter.isLoggingIn())
			return;
		// The flag comes from isReLogin; without it the highMode flag is re-read and the token
		// check runs again.
		presenter.setLoggingIn( intent.getBooleanExtra("isReLogin", false));
        if (presenter.isLoggingIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.off_msg));
            builder.setMessage(getResources().getString(R.string.log_loginagin));
            builder.setPositiveButton(getResources().getString(R.string.log_login_two), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
					// Clears the flag, then replays a tap on the login button so the usual checks
					// and the presenter call run with the refilled fields.
					presenter.setLoggingIn(false);
                    loginButton.performClick();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.xgmz_cancle), null);
            builder.show();
        }
		else{
			highMode = PrefsUtils.getPrefBoolean(this, "highMode");
			jumpIfLoggedIn();
		}
    }

    /**
     * Opens the privacy page in WebOrTextActivity; the host comes from a system property with a
     * fixed fallback, on port 8080.
     */
    public void loginUserPrivate(View view){
		Intent intent = new Intent(this,WebOrTextActivity.class);
		Bundle b = new Bundle();
		b.putString("title",getResources().getString(R.string.about_user_private));
		b.putString("back","");
		b.putString("url","http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":8080/portal/privacyGuideline.html");
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // Switches on the result code alone: 1 fills the username from the returned data
		 // whichever screen sent it, and 2 finishes this screen only when it answers request 2,
		 // then falls into default, which does nothing.
		 switch (resultCode)
		 {
		 case 1:
		 {
			 usernameInput.setText(data.getStringExtra("username"));
		 }
	     break;
		 case 2:
		 {
			 if (requestCode == 2) {
		            	finish();
		        }
		 }
		 default:
		 break;
		 }
		
		
	}

	/**
	 * Opens the agreement page the same way loginUserPrivate opens the privacy page.
	 */
	public void onAgreement(View view){
		Intent intent = new Intent(this,WebOrTextActivity.class);
		Bundle b = new Bundle();
		b.putString("title",getResources().getString(R.string.rjxk));
		b.putString("back","");
		b.putString("url","http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":8080/portal/agreement.html");
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		myApp = MyApp.getInstance();

		// Must be read before jumpIfLoggedIn, which uses it to choose between the two main
		// screens.
		highMode = PrefsUtils.getPrefBoolean(this, "highMode");


		// Runs before setContentView, so with a stored token the main screen starts while this
		// screen still builds its layout underneath.
		jumpIfLoggedIn();

		setContentView(R.layout.activity_mlogin);

		setHeaderTitle(getResources().getString(R.string.login_title));
		initViews();

	}

	@Override
	public void onLoginSuccess() {
		Intent intent = new Intent(this,highMode?MyHighMainActivity.class:MyMainActivity.class);
		// Tells the main screen to skip its door-open request.
		intent.putExtra("islogined", true);
		startActivityForResult(intent, 2);
	}

	@Override
	public void onLoginFailure() {
		// Shows whatever text showMessage set last, since showMessage only changes the text.
		toast.show();
	}

	@Override
	public void showMessage(String msg) {
		toast.setText(msg);
	}

	@Override
	protected  LoginPresenter createPresenter() {
		return new LoginPresenter(this);
	}

	@Override
	public void hideProgress() {
		// Does nothing when no dialog was created or it is already closed.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	 public void setHeaderTitle(String title){
         // Looks the header up on each call, so it only works after setContentView.
         headerLayout = findViewById(R.id.common_actionbar);
         headerLayout.setStyle(HeaderLayout.HeaderStyle.DEFAULT_TITLE);
         headerLayout.setDefaultTitle(title);
}
}

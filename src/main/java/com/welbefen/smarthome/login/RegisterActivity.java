/*
 * Registration screen: the user picks a country, enters a phone number, asks for a verification
 * code, then submits phone, encoded password and code. Both requests go through HttpPoster to the
 * same handler, told apart by msg.what: 0 for the code, 1 for registration. Each request method
 * creates the progress dialog before sending, because the handler cancels it. A successful
 * registration returns result code 1 with the entered phone number in the "username" extra and
 * finishes.
 */
package com.welbefen.smarthome.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.CountdownButtonTimer;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.MyDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity {

    private HeaderLayout mheaderLayout;
    private CheckBox mCkisRead;

    private TextView tvCountry;// country
    private TextView tvCode;//dialing code

    String[] items; // country names
    String[] countryNum; // their dialing codes, in the same order
    private EditText username;//phone number
    private EditText pwd;//password
    private EditText verify;//verification code

    /**
     * Created anew by each valid onGetVerify call; the handler starts it only after the server
     * accepts the request.
     */
    private CountdownButtonTimer countDown;
    Toast toast;

    CustomProgress dialog;
    MyApp myApp;
    private RegisterActivity _this;
    /**
     * Used when no country is picked; any "+" is stripped before sending, e.g. "+44" becomes "44".
     */
    String countryCode = "44";

    /**
     * Created while the activity is constructed on the main thread, so replies arrive there and
     * may touch views directly; dialog is assigned by onGetVerify or onSubmit before each request.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (dialog.isShowing()) {
                dialog.cancel();
            }
            Respones response = myApp.jsonParser.decodeResponse((String) msg.obj, String.class);

            switch (msg.what) {
                case 0://verification code
                    if (response.getStatus()) {
                        // The countdown starts only once the server reports success, so a refused
                        // request does not start it.
                        countDown.startCountdown();
                        toast.setText(getResources().getString(R.string.xgmm_messg));
                        toast.show();
                    } else {

                        toast.setText(response.getMsg());
                        toast.show();

                    }
                    break;
                case 1://register

                    if (response.getStatus()) {
                        toast.setText(getResources().getString(R.string.Rigist_success));
                        toast.show();

                        Intent intent = new Intent();
                        intent.putExtra("username", username.getText().toString());
                        // Hands result code 1 and the entered phone under "username" back to an
                        // activity that started this one for a result.
                        setResult(1, intent);
                        finish();

                    } else {
                        // One known server text gets a localized resource string; other messages
                        // are shown unchanged.
                        if ("验证码错误".equals(response.getMsg())) {
                            toast.setText(getResources().getString(R.string.vc_iserr));
                        } else {
                            toast.setText(response.getMsg());
                        }

                        toast.show();

                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Binds the views and the country picker.
     */
    private void initView() {
        tvCountry = findViewById(R.id.tv_country);
        tvCode = findViewById(R.id.tv_code);
        items = getResources().getStringArray(R.array.country_data);
        countryNum = getResources().getStringArray(R.array.country_num);
        tvCountry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // _this is passed because inside the listener `this` is the anonymous class, not
                // the activity.
                MyDialog.showListDialog(items, _this, getResources().getString(R.string.select_country), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which indexes both arrays, so country_data and country_num must have the
                        // same length and order.
                        countryCode = countryNum[which];
                        tvCountry.setText(items[which]);
                        tvCode.setText(countryCode);
                    }
                });
            }
        });

        username = findViewById(R.id.et_username);
        pwd = findViewById(R.id.et_pwd);
        verify = findViewById(R.id.et_msg_verify);
        mCkisRead = findViewById(R.id.checked_read);


        // One toast instance is reused for all messages through setText.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        float density = this.getResources().getDisplayMetrics().density;
        // 180 dp converted to pixels, e.g. density 2.0 gives 360 px below the top edge.
        int height = (int) (180 * density);
        toast.setGravity(Gravity.TOP, 0, height);
    }

    /**
     * Title bar with a back button.
     */
    public void initHeader() {
        mheaderLayout = findViewById(R.id.common_actionbar);
        mheaderLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
        mheaderLayout.setDefaultTitle(getResources().getString(R.string.zc_title));
        mheaderLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, getResources().getString(R.string.zc_can), new HeaderLayout.LeftClickListener() {

            @Override
            public void onClick() {
                finish();
            }
        });

    }

    /**
     * Shows the user agreement.
     */
    public void onAgreement(View v) {

        Intent intent = new Intent(RegisterActivity.this, WebOrTextActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().getString(R.string.rjxk));
        bundle.putString("back", "");
        // Loads a page bundled in the app's assets; the empty "back" extra sets the back button's
        // text to empty.
        bundle.putString("url", "file:///android_asset/agreement.html");
        intent.putExtras(bundle);
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_register);

        _this = this;
        myApp = MyApp.getInstance();

        // Header and views are bound after setContentView, since findViewById needs the inflated
        // layout.
        initHeader();
        initView();
    }

    /**
     * Asks for a verification code when the phone number is valid.
     */
    public void onGetVerify(View v) {
        // Accepts 1 to 20 ASCII digits only: "07911123456" passes, while "+447911" or an empty
        // field fails.
        Pattern p = Pattern.compile("^[0-9]{1,20}$");
        Matcher m = p.matcher(username.getText().toString());
        boolean phoneValid = m.matches();
        if (phoneValid) {
            dialog = CustomProgress.create(_this, getResources().getString(R.string.qsh),
                    false, null);
            String params = "phone=" + username.getText().toString() + "&countryCode=" + countryCode.replace("+", "");
            // The clicked button v becomes the countdown's target, with a fresh timer for each
            // request.
            countDown = new CountdownButtonTimer((Button) v,
                    this.getApplication());
            new HttpPoster().enqueue(handler, "appGetVerifyForRegister", params, 0);
        } else {
            username.setError(getString(R.string.phone_is_not));
        }
    }


    /**
     * Registers, once the agreement is ticked and phone and password are valid.
     */
    public void onSubmit(View v) {

        //the user agreement must be ticked
        if (!mCkisRead.isChecked()) {
            mCkisRead.setError("");
            toast.setText(getResources().getString(R.string.agree_user));
            toast.show();
            return;
        }

        Pattern p = Pattern.compile("^[0-9]{1,20}$");
        Matcher m = p.matcher(username.getText().toString());
        boolean phoneValid = m.matches();
        if (phoneValid) {

            // 6 to 16 letters, digits or underscores: "abc_12" passes, while "abc12" (5 chars) and
            // "abc-123" fail.
            Pattern pwdPattern = Pattern.compile("^[0-9a-zA-Z_]{6,16}$");
            Matcher pwdMatcher = pwdPattern.matcher(pwd.getText().toString());
            boolean pwdValid = pwdMatcher.matches();
            if (pwdValid) {
                dialog = CustomProgress.create(_this, getResources().getString(R.string.qsh),
                        false, null);

                String params = "phone=" + username.getText().toString().trim();
                params += "&password=" + PasswordEncoder.encode(pwd.getText().toString());
                // The verification code is sent as typed, with no local check; the server's reply
                // decides.
                params += "&verifyCode=" + verify.getText().toString();
                params += "&countryCode=" + countryCode.replace("+", "");
                // msg.what 1 routes the reply to the registration branch of handler.
                new HttpPoster().enqueue(handler, "appRegister", params, 1);
            } else {
                pwd.setError(getString(R.string.xgmc_name_not));

            }
        } else {
            username.setError(getString(R.string.phone_is_not));

        }

    }

}

/*
 * Sends a phone-and-password login to the server and turns the reply into session state and calls
 * on the screen. login builds the form body and queues it on HttpPoster with code 0. The reply
 * comes back to responseHandler, which hides the progress and decodes it as T_CurrentData2. On
 * success it stores the country code, user data, phone and token, then registers push tags and
 * tells the view. The context passed to the constructor must also implement LoginView, since it is
 * cast to one.
 */
package com.welbefen.smarthome.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.http.JsonResponseParser;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.smarthome.utlis.PrefsUtils;

public class LoginPresenter extends WeakReferenceHolder<LoginView> {

    private LoginView view;
    MyApp app;
    /**
     * Default until login runs; login overwrites it, so the handler saves the code of the attempt
     * that just answered.
     */
    private String countryCode = "86";
    Context context;
    private boolean loggingIn = false;


    public JsonResponseParser getJsonParser() {
        return app.jsonParser;
    }


    Handler responseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            view.hideProgress();
            Respones response = getJsonParser().decodeResponse((String) msg.obj, T_CurrentData2.class);

            switch (msg.what) {
                case 0:
                    if (response.getStatus()) {
                        // saves the country code of this login
                        PrefsUtils.putPrefString(
                                context, "countryCode", countryCode);
                        // saveUserInfo must run before registerPushTags, which only acts once
                        // app.currentData and its user message are set.
                        saveUserInfo((T_CurrentData2) response.getData());

                        SessionStore.saveLogin(
                                context, app.userPhone,
                                "",
                                ((T_CurrentData2) response.getData()).getToken());

                        registerPushTags();
                        setLoggingIn(false);

                        app.requestOpenDoor();
                        view.onLoginSuccess();

                    } else {
                        String msgRES = response.getMsg();
                        // A known server text is replaced with a localized resource string; any
                        // other message is shown as received.
                        if ("用户名或者密码错误".equals(msgRES)) {
                            view.showMessage(context.getResources()
                                    .getString(R.string.log_name_iserr));
                        } else {
                            view.showMessage(response.getMsg());
                        }

                        view.onLoginFailure();

                    }
                    break;
                default:
                    break;
            }


        }

    };


    public Boolean isLoggingIn() {
        return loggingIn;
    }

    public void setLoggingIn(Boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    public void registerPushTags() {
        // Skips registration while no user data is loaded, e.g. before a successful login has
        // called saveUserInfo.
        if (app.currentData != null && app.currentData.getUserMsg() != null) {
            app.registerPushTags();

        }
    }

    public LoginPresenter(Context context) {
        this.context = context;
        this.app = MyApp.getInstance();
        // Throws ClassCastException if the context does not implement LoginView.
        view = (LoginView) context;
    }

    public void login(String userName, String pwd, String countryCallingCode) {
        StringBuilder sb = new StringBuilder();
        // Builds a form body such as phone=...&password=<encoded>&countryCode=86; only the
        // password goes through PasswordEncoder.
        sb.append("phone=" + userName);
        sb.append("&password=" + PasswordEncoder.encode(pwd));
        sb.append("&countryCode=" + countryCallingCode);
        countryCode = countryCallingCode;
        // Code 0 is the only msg.what the handler acts on.
        sendRequest(responseHandler, "appLogin", sb,
                0);
    }

    public void sendRequest(Handler handler, String url, StringBuilder sb, int what) {
        new HttpPoster().enqueue(handler, url, sb.toString(), what);
    }


    public void saveUserInfo(T_CurrentData2 userInfo) {


        // Keeps the user data in memory on MyApp and persists the same object as JSON through
        // SessionStore.
        app.currentData = userInfo;
        SessionStore.setCurrentDataJson(
                context, getJsonParser().toJson(app.currentData));

    }
}

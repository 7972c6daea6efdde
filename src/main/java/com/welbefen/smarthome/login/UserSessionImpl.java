/*
 * Reads user fields from MyApp.getInstance().currentData and its getUserMsg() on every call,
 * holding no copy; setLoggingIn writes MyApp.loginRequired.
 */
package com.welbefen.smarthome.login;

import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.myapp.MyApp;

public class UserSessionImpl implements UserSession {

    private MyApp app;

    public UserSessionImpl() {
        this.app = MyApp.getInstance();
    }

    @Override
    public String getNickName() {
        return getUserInfo().getNickName();
    }



    @Override
    public int getCdoorFlag() {
        return getUserInfo().getIsCdoor();
    }

    @Override
    public T_CurrentData2 getCurrentData() {
        return  app.currentData;
    }

    /**
     * Throws NullPointerException while currentData is null, e.g. before
     * LoginPresenter.saveUserInfo stores it; getNickName and getCdoorFlag depend on this.
     */
    public T_CurrentData getUserInfo() {
        return  getCurrentData().getUserMsg();
    }

    @Override
    public void setLoggingIn(Boolean loggingIn) {
        app.loginRequired = loggingIn;
    }

}

/*
 * Reads the logged-in user's current data and nickname from a UserSessionImpl created together
 * with the presenter.
 */
package com.welbefen.smarthome.presenter;

import android.content.Context;

import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.login.UserSession;
import com.welbefen.smarthome.login.UserSessionImpl;
import com.welbefen.smarthome.login.WeakReferenceHolder;

/**
 * Presenter of the user centre: the data of the login session.
 */

public class UserInfoPresenter extends WeakReferenceHolder<Object> {
    UserSession userSession = new UserSessionImpl();

    /**
     * The context argument is not kept.
     */
    public UserInfoPresenter(Context context) {
    }

    public T_CurrentData2 getCurrentData() {
        return userSession.getCurrentData();
    }

    public String getNickName() {
        return userSession.getNickName();
    }
}

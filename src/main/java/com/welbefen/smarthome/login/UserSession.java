/*
 * Read access to the logged-in user's data, plus a logging-in flag.
 */
package com.welbefen.smarthome.login;

import com.welbefen.smarthome.entity.T_CurrentData2;

public interface UserSession {
    String getNickName();


    void setLoggingIn(Boolean loggingIn);

    int getCdoorFlag();

    T_CurrentData2 getCurrentData();
}

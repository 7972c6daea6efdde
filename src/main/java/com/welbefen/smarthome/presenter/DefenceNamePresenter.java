/*
 * Sends a rename request for one defence zone, built from the session data held in MyApp, and
 * leaves decoding the reply to the caller.
 */
package com.welbefen.smarthome.presenter;

import android.content.Context;
import android.os.Handler;

import com.welbefen.smarthome.entity.FangQu;
import com.welbefen.smarthome.http.JsonResponseParser;
import com.welbefen.smarthome.login.WeakReferenceHolder;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;

/**
 * Renames a defence zone on the server.
 */

public class DefenceNamePresenter extends WeakReferenceHolder<Object> {
    private MyApp app;

    public DefenceNamePresenter(Context context) {
        this.app = MyApp.getInstance();
    }

    /**
     * Params are form-style key=value pairs joined with &. The reply goes to the caller's handler
     * with code 0, and getResponseParser supplies the parser to decode it.
     */
    public void updateDefenceName(FangQu fangQu, String name, Handler handler) {
        String params = "username=" + app.currentData.getUsername();
        params += "&reqToken=" + app.currentData.getToken();
        params += "&estatecode=" + app.currentData.getUserMsg().getEstatecode();
        params += "&housecode=" + app.currentData.getUserMsg().getHousecode();
        params += "&numDefence=" + fangQu.getNumDefence();
        params += "&newDefenceName=" + name;
        new HttpPoster().enqueue(handler, "updateDefenceName", params, 0);
    }

    public JsonResponseParser getResponseParser() {
        return app.jsonParser;
    }
}

/*
 * Stands in for the JPush Android SDK's JCommonService (cn.jpush.android.service): the service
 * apps extend so the SDK's connection can live in it. Here it has nothing to run.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Reports the device's active network as Wi-Fi, mobile or none by asking the ConnectivityManager,
 * and keeps one shared instance that also holds a WifiManager and the Wi-Fi connection info read
 * when it is built.
 */
package com.welbefen.smarthome.utlis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkHelper {
	
	private static NetworkHelper instance=null;
	Context context;

	private WifiManager wifiManager;

	private WifiInfo wifiInfo;

	public NetworkHelper(Context context) {
		this.context=context;
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
	}

	/**
	 * Creates the shared instance on the first call; later calls return it unchanged, so the
	 * context passed on that first call is the one kept.
	 */
	public static NetworkHelper getInstance(Context context){
		if(instance==null){
			instance=new NetworkHelper(context);
		}
		return instance;
	}

	/**
	 * 1 wifi, 0 mobile, 2 none
	 */
	public int getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network falls through both checks to 2, and so does any type other than
		// Wi-Fi or mobile.
		if (activeNetInfo != null && activeNetInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
			return 1;
		} else if (activeNetInfo != null && activeNetInfo.getType() == android.net.ConnectivityManager.TYPE_MOBILE) {
			return 0;
		} else {
			return 2;
		}
	}

	public boolean isNetworkConnected() {
		// Uses the context stored at construction; any result other than 2 counts as connected,
		// including 0 for mobile.
		if(getNetworkType(context) == 2)
			return false;
		else
			return true;
	}
}

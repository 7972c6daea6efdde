/*
 * Receives a broadcast, reads the network info stored under the Wi-Fi manager's network-info extra
 * and, when that extra is present, asks whether the network is connected.
 */
package com.welbefen.smarthome.utlis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (info != null) {
			info.isConnected();
		}
	}
}

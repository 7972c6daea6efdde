/*
 * A started, unbound service whose background thread broadcasts the network state every 10
 * seconds. The broadcast action is "com.welbefen.homefragmet.bro", with a "type" extra of 2 when
 * NetworkHelper reports type 2 and 1 otherwise. onDestroy clears the running flag, and the loop
 * ends once its current sleep finishes.
 */
package com.welbefen.smarthome.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welbefen.smarthome.utlis.NetworkHelper;

public class TimeService extends Service {

	private String logTag = "TimeService";
	StatusThread statusThread;
	private Boolean broadcastEnabled = true;
	/**
	 * volatile makes the write in onDestroy visible to the status thread's loop check.
	 */
	private volatile Boolean running = broadcastEnabled;
	NetworkHelper networkChecker;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(logTag, "onCreate");
		networkChecker = new NetworkHelper(getApplicationContext());
		statusThread = new StatusThread();
		statusThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(logTag, "onDestroy");
		// ends the status thread's loop
		running = false;
	}

	private void sendStatusBroadcast(String action, int type) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("type", type);
		sendBroadcast(intent);
	}

	class StatusThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (running) {
				if (broadcastEnabled) {
					if (networkChecker.getNetworkType(getApplicationContext()) == 2) {
						sendStatusBroadcast("com.welbefen.homefragmet.bro",
								2);
					} else {
						sendStatusBroadcast("com.welbefen.homefragmet.bro",
								1);
					}
				}
				try {
					// The sleep is never interrupted, so the thread can outlive onDestroy by up to
					// 10 seconds.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

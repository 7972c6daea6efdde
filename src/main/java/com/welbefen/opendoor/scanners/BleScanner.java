package com.welbefen.opendoor.scanners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Reports every advert seen with its raw bytes; choosing a device is left to the callback.
 */
public abstract class BleScanner {
	protected final ScanCallback callback;
	protected final BluetoothAdapter btAdapter;

	public BleScanner(ScanCallback callback, BluetoothAdapter btAdapter) {
		this.callback = callback;
		this.btAdapter = btAdapter;
	}

	public abstract void startScan();

	public abstract void stopScan();

	public interface ScanCallback {
		void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
	}
}

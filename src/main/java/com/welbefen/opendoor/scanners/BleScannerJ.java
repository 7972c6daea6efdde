/*
 * Scans with BluetoothAdapter.startLeScan and passes every advert, unfiltered, to the
 * ScanCallback.
 */
package com.welbefen.opendoor.scanners;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

/**
 * Scanner for API 18 to 20.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScannerJ extends BleScanner {
	/**
	 * One callback instance is kept so that stopLeScan receives the same object startLeScan was
	 * given; a different instance would not stop the scan.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			callback.onDeviceFound(device, rssi, scanRecord);
		}
	};

	public BleScannerJ(ScanCallback callback, BluetoothAdapter btAdapter) {
		super(callback, btAdapter);
	}

	@Override
	public void startScan() {
		btAdapter.startLeScan(leScanCallback);
	}

	@Override
	public void stopScan() {
		btAdapter.stopLeScan(leScanCallback);
	}
}

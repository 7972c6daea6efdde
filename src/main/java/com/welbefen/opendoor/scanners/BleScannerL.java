/*
 * Runs BLE scans through the API 21 scanner and hands each result's device, signal strength and
 * raw advertisement bytes (or null) to the callback held by the base class.
 */
package com.welbefen.opendoor.scanners;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Build;

/**
 * Scanner for API 21 and above.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScannerL extends BleScanner {
	/**
	 * One callback instance is kept so that stopScan passes the same object that startScan
	 * registered.
	 */
	private final android.bluetooth.le.ScanCallback scanCallback = new android.bluetooth.le.ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			callback.onDeviceFound(result.getDevice(), result.getRssi(),
					result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
		}
	};

	public BleScannerL(ScanCallback callback, BluetoothAdapter btAdapter) {
		super(callback, btAdapter);
	}

	@Override
	public void startScan() {
		BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
		// getBluetoothLeScanner gives null while Bluetooth is off, and start and stop then do
		// nothing.
		if (scanner != null) {
			scanner.startScan(scanCallback);
		}
	}

	@Override
	public void stopScan() {
		BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}
}

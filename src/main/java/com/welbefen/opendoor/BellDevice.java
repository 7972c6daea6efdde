package com.welbefen.opendoor;

import android.bluetooth.BluetoothDevice;

/**
 * A lock found during a scan, with the raw advert it sent.
 */
public class BellDevice {
	public BluetoothDevice device;
	public byte[] scanRecord;

	public BellDevice(BluetoothDevice device, byte[] scanRecord) {
		this.device = device;
		this.scanRecord = scanRecord;
	}
}

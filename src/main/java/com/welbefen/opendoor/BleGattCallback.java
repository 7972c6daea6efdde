/*
 * Drives one GATT connection to a lock through the system's callbacks. connectGatt starts the
 * link, and a connection starts service discovery. When characteristics match
 * MyBluetoogGattCallback.WRITE_PASSWORD and READ_PASSWORD, STATE_SERVICES_FOUND is reported; after
 * the caller calls setNotification, a successful write of the configuration descriptor reports
 * STATE_READY. sendData allows one pending write: the writing flag is set before the write and
 * cleared by onCharacteristicWrite, a refused write or a disconnect. Notifications from the read
 * characteristic are passed on through onDataRev. close releases the link and forgets the
 * characteristics, so the next connectGatt starts from nothing.
 */
package com.welbefen.opendoor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * One GATT link to a lock: finds FFF2 (write) and FFF1 (notify), writes packets one at a time and
 * reports write results, replies and link states to a BleCallback.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class BleGattCallback extends BluetoothGattCallback {
	// The standard Client Characteristic Configuration descriptor (0x2902); writing
	// ENABLE_NOTIFICATION_VALUE to it makes the peer send notifications.
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Write results for onDataSent. */
	public static final int SENT_OK = 10;
	public static final int SENT_FAILURE = 11;
	public static final int SENT_CONGESTED = 12;
	public static final int SENT_INVALID_LENGTH = 13;

	/** States for onStateChange. */
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_READY = 2;
	public static final int STATE_SERVICES_FOUND = 3;

	private final BleCallback callback;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic, readCharacteristic;
	// Set on the caller's thread and cleared from GATT callbacks on another thread, so it is
	// volatile.
	private volatile boolean writing;
	// A copy of the pending packet, handed back in onDataSent; the clone keeps later changes to
	// the caller's array out of the report.
	private byte[] lastSent;

	public interface BleCallback {
		void onDataRev(byte[] data);

		void onDataSent(byte[] data, int result);

		void onStateChange(int state);
	}

	public BleGattCallback(BleCallback callback) {
		this.callback = callback;
	}

	public void connectGatt(Context context, BluetoothDevice device) {
		gatt = device.connectGatt(context, false, this);
	}

	/**
	 * Returns false while the previous write is pending or before the link is ready.
	 */
	public boolean sendData(byte[] data) {
		// The field is copied locally, so a close that sets gatt to null between the check and the
		// write cannot cause a null dereference.
		BluetoothGatt g = gatt;
		if (g == null || writeCharacteristic == null || writing || data == null) {
			return false;
		}
		writing = true;
		lastSent = data.clone();
		writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		writeCharacteristic.setValue(data);
		// When the stack refuses to start the write, the flag is cleared so that a later send can
		// try again.
		if (!g.writeCharacteristic(writeCharacteristic)) {
			writing = false;
			return false;
		}
		return true;
	}

	public boolean setNotification() {
		BluetoothGatt g = gatt;
		if (g == null || readCharacteristic == null) {
			return false;
		}
		BluetoothGattDescriptor clientConfig = readCharacteristic.getDescriptor(CLIENT_CONFIG);
		// Enabling notifications locally only routes them; the descriptor write tells the lock to
		// send them, and its completion arrives in onDescriptorWrite.
		if (clientConfig == null || !g.setCharacteristicNotification(readCharacteristic, true)) {
			return false;
		}
		clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		return g.writeDescriptor(clientConfig);
	}

	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	// Unlike disconnect, close releases the client and forgets both characteristics, so sendData
	// returns false until services are found again.
	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		writeCharacteristic = null;
		readCharacteristic = null;
		writing = false;
	}

	/** Clears the system's cached services through the hidden BluetoothGatt.refresh(). */
	public void refreshGattCache() {
		try {
			if (gatt != null) {
				// refresh is not public API and is looked up by name; if the lookup or the call
				// fails, the error is only logged.
				Method refresh = BluetoothGatt.class.getMethod("refresh");
				refresh.invoke(gatt);
			}
		} catch (Exception e) {
			LogUtils.w("BleGattCallback", "refresh failed: " + e);
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState == BluetoothGatt.STATE_CONNECTED) {
			// The discovered services arrive in onServicesDiscovered.
			gatt.discoverServices();
		} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
			// Cleared so that a write cut off by the disconnect does not block sendData on a later
			// link.
			writing = false;
			callback.onStateChange(STATE_DISCONNECTED);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// After a failed discovery nothing is reported, so the caller never receives
		// STATE_SERVICES_FOUND.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			return;
		}
		for (BluetoothGattService service : gatt.getServices()) {
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				String uuid = c.getUuid().toString();
				if (MyBluetoogGattCallback.WRITE_PASSWORD.equals(uuid)) {
					writeCharacteristic = c;
				} else if (MyBluetoogGattCallback.READ_PASSWORD.equals(uuid)) {
					readCharacteristic = c;
				}
			}
		}
		// Both characteristics are needed; if either one is missing, no state is reported.
		if (writeCharacteristic != null && readCharacteristic != null) {
			callback.onStateChange(STATE_SERVICES_FOUND);
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// Failed descriptor writes and writes to other descriptors report nothing.
		if (status == BluetoothGatt.GATT_SUCCESS && CLIENT_CONFIG.equals(descriptor.getUuid())) {
			callback.onStateChange(STATE_READY);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Cleared before the report, so the callback may send the next packet right away.
		writing = false;
		switch (status) {
			case BluetoothGatt.GATT_SUCCESS:
				callback.onDataSent(lastSent, SENT_OK);
				break;
			case BluetoothGatt.GATT_CONNECTION_CONGESTED:
				callback.onDataSent(lastSent, SENT_CONGESTED);
				break;
			case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
				callback.onDataSent(lastSent, SENT_INVALID_LENGTH);
				break;
			default:
				callback.onDataSent(lastSent, SENT_FAILURE);
				break;
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Only the read characteristic's notifications are passed on, as the raw value.
		if (MyBluetoogGattCallback.READ_PASSWORD.equals(characteristic.getUuid().toString())) {
			callback.onDataRev(characteristic.getValue());
		}
	}
}

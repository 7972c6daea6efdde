/*
 * Stand-in for a BLE door lock, played through Robolectric's Bluetooth shadows. It advertises under a lock name
 * with 5 bytes of manufacturer data [B0 B1 x L F] (building number B0 B1, F = 00), serves a GATT service with
 * FFF2 (write) and FFF1 (notify, with its 0x2902 descriptor), and answers the last packet written to FFF2
 * (byte 0 = 1, bytes 1-17 the key) with a notification on FFF1 whose byte 2 is DoorApi.checkDoorKey's answer.
 * Like a radio it answers on its own thread, and a closed link gets no more callbacks.
 */
package com.welbefen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DoorLock {

	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** The radio's delay before each callback reaches the app. */
	private static final long LATENCY_MS = 20;

	public final BluetoothDevice device;
	public final String building;
	/** The answer byte of each reply sent. */
	public final List<Integer> answers = new CopyOnWriteArrayList<>();
	/** Connections the lock lets go unanswered, as when it is out of reach for a moment. */
	public volatile int missedConnects;
	private final Handler radio;

	/**
	 * Switches the phone's Bluetooth on and puts a lock in range: name "AjbBle", building = 4 hex characters
	 * (the first 4 of the housecodes it serves, "0000" for all).
	 */
	public static DoorLock install(String address, String building, int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return new DoorLock(adapter, address, "AjbBle", building, rssi);
	}

	private DoorLock(BluetoothAdapter adapter, String address, String name, String building, int rssi) {
		this.building = building;
		HandlerThread thread = new HandlerThread("door-lock-" + address);
		thread.start();
		radio = new Handler(thread.getLooper());
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnect);
		byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream adv = new ByteArrayOutputStream();
		adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
		adv.write(nameBytes.length + 1);
		adv.write(0x09);
		adv.write(nameBytes, 0, nameBytes.length);
		adv.write(new byte[]{6, (byte) 0xFF, (byte) Integer.parseInt(building.substring(0, 2), 16),
				(byte) Integer.parseInt(building.substring(2, 4), 16), 0, 0, 0}, 0, 7);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi, System.nanoTime()));
	}

	private void onConnect(BluetoothGatt gatt) {
		if (missedConnects > 0) {
			missedConnects--;
			return;
		}
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				deliver(g, () -> app.onConnectionStateChange(g, status, newState));
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				deliver(g, () -> app.onServicesDiscovered(g, status));
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				deliver(g, () -> app.onDescriptorWrite(g, descriptor, status));
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] packet = c.getValue().clone();
				deliver(g, () -> app.onCharacteristicWrite(g, c, status));
				if (packet.length == 18 && packet[0] == 1) {
					int answer = DoorApi.checkDoorKey(Arrays.copyOfRange(packet, 1, 18), building);
					deliver(g, () -> {
						answers.add(answer);
						notify.setValue(new byte[]{0x55, (byte) 0xAA, (byte) answer});
						app.onCharacteristicChanged(g, notify);
					});
				}
			}
		});
		radio.postDelayed(() -> shadow.notifyConnection(device.getAddress()), LATENCY_MS);
	}

	private void deliver(BluetoothGatt gatt, Runnable callback) {
		radio.postDelayed(() -> {
			if (!shadowOf(gatt).isClosed()) {
				callback.run();
			}
		}, LATENCY_MS);
	}
}

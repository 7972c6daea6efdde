/*
 * Handles GATT events for one peripheral connection. A connected state starts service discovery; a
 * successful discovery scans every service for the write and read characteristics, enables
 * notifications on the read one, and tells the ServicesDiscoveredCallback once the write
 * characteristic is known and any pending descriptor write has completed. After that, incoming
 * notifications and write results are passed on to the DataCallBack. Callers use the public
 * characteristic fields once they are told the link is ready, and release() clears the discovered
 * state.
 */
package com.welbefen.opendoor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class MyBluetoogGattCallback extends BluetoothGattCallback {
	public static String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	/**
	 * Matched with String.equals against UUID.toString(), which produces lowercase text, so these
	 * constants must stay lowercase to match.
	 */
	public static String WRITE_PASSWORD = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String READ_PASSWORD = "0000fff1-0000-1000-8000-00805f9b34fb";

	private List<BluetoothGattCharacteristic> characterList;
	private DataCallBack dataCallBack;
	private ServicesDiscoveredCallback callback;
	/**
	 * Filled in by findCharacteristics and read by callers after onGetWritecharacteristic fires;
	 * release() sets both back to null.
	 */
	public BluetoothGattCharacteristic readCharacteristic = null, writecharacteristic =null;
	public BluetoothGattService gattService;
	private List<BluetoothGattService> serviceList;
	/**
	 * True from a write that writeDescriptor accepted until onDescriptorWrite arrives; while it is
	 * true, the ready callback is held back.
	 */
	private boolean descriptorPending;
	public interface ServicesDiscoveredCallback{
		public abstract void onGetWritecharacteristic();
	}
	/**
	 * Walks the services, finds the read and write characteristics and enables notification on the read one.
	 * @param gatt
	 * @param status
	 */
	private void findCharacteristics(BluetoothGatt gatt,int status){
		if(serviceList == null){
			return;
		}
		
		// Every service and characteristic is visited, so if several characteristics match a UUID,
		// the last one found is kept.
		for(int i = 0; i < serviceList.size(); i++){
			BluetoothGattService serviceItem = serviceList.get(i);
			LogUtils.e("Chris", "ServiceName:"+serviceItem.getUuid());
			characterList = serviceItem.getCharacteristics();
			for(int j = 0; j < characterList.size();j++){
				BluetoothGattCharacteristic tmpCharacter = characterList.get(j);
				String characterName = tmpCharacter.getUuid().toString();
				LogUtils.e("Chris", "---CharacterName:"+characterName);
				if(MyBluetoogGattCallback.WRITE_PASSWORD.equals(characterName)){
					LogUtils.e("Chris", "WRITE_PASSWORD.equals(CharacterName)");
					writecharacteristic = tmpCharacter;				
				}
				if(MyBluetoogGattCallback.READ_PASSWORD.equals(characterName)){
					LogUtils.e("Chris", "READ_PASSWORD.equals(CharacterName)");
					readCharacteristic = tmpCharacter;			
					// enable notification, or no replies arrive
					 BluetoothGattDescriptor clientConfig = tmpCharacter.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));    
					 // 0x2902 is the standard Client Characteristic Configuration descriptor; this
					 // value asks the peripheral to send notifications. Without it nothing is written.
					 if(clientConfig != null){
					 clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);  		
				       LogUtils.e("BLE", "writeDescriptor now!");   
			     // False means the write was not started, so no onDescriptorWrite will follow; the
			     // flag then stays false and the check after the loop fires the ready callback at
			     // once.
			     descriptorPending = gatt.writeDescriptor(clientConfig);
			     if(!descriptorPending) {  
				         LogUtils.e("BLE", "writeDescriptor error!"); 
				       }  
					 }
			     
			      // enable notification of new data
				       if(!gatt.setCharacteristicNotification(readCharacteristic, true)){
				    	   LogUtils.e("BLE", "setCharacteristicNotification error!");    
				   }  
				}			
			}		
		}
		// The caller may write as soon as this fires, so it waits for a pending descriptor write
		// (onDescriptorWrite), whichever order the characteristics come in.
		if(callback != null && writecharacteristic != null && !descriptorPending){
			callback.onGetWritecharacteristic();
		}
	}
	/**
	 * Notifications enabled in findCharacteristics arrive here.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		LogUtils.e("Chris", "onCharacteristicChanged");
		if (dataCallBack != null) {
			dataCallBack.onCharacteristicChanged(gatt, characteristic);
		}
		super.onCharacteristicChanged(gatt, characteristic);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		LogUtils.e("Chris", "onCharacteristicRead");
		super.onCharacteristicRead(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		LogUtils.e("Chris", "onCharacteristicWrite");
		// Passes the status on so the receiver can tell whether its write succeeded.
		if (dataCallBack != null) {
			dataCallBack.onCharacteristicWrite(gatt, characteristic,
					status);
		}

	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		switch(newState){
		case BluetoothGatt.STATE_DISCONNECTED:
			LogUtils.e("Chris", "STATE_DISCONNECTED");
			break;
		case BluetoothGatt.STATE_CONNECTING:
			LogUtils.e("Chris", "STATE_CONNECTING"); 
			break;
		case BluetoothGatt.STATE_CONNECTED:
			LogUtils.e("Chris", "STATE_CONNECTED"); 
			// Discovery runs on every transition to connected; its result arrives in
			// onServicesDiscovered.
			gatt.discoverServices();
			break;
		case BluetoothGatt.STATE_DISCONNECTING:
			LogUtils.e("Chris", "STATE_DISCONNECTING"); 
			break;		
		}
		super.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		LogUtils.e("Chris", "onDescriptorRead");
		super.onDescriptorRead(gatt, descriptor, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		LogUtils.e("Chris", "onDescriptorWrite");
		// Only the first descriptor completion after a pending write releases the ready callback;
		// later descriptor completions find the flag already false and do nothing.
		if(descriptorPending){
			descriptorPending = false;
			if(callback != null && writecharacteristic != null){
				callback.onGetWritecharacteristic();
			}
		}
		super.onDescriptorWrite(gatt, descriptor, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		LogUtils.e("Chris", "onReadRemoteRssi");
		super.onReadRemoteRssi(gatt, rssi, status);
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		LogUtils.e("Chris", "onReliableWriteCompleted");
		super.onReliableWriteCompleted(gatt, status);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		LogUtils.e("Chris", "onServicesDiscovered status: "+status);
		// Cleared before the status check, so a failed discovery leaves readCharacteristic null
		// while writecharacteristic keeps any earlier value.
		readCharacteristic = null;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			serviceList = gatt.getServices();
			findCharacteristics(gatt,status);
		}
		super.onServicesDiscovered(gatt, status);
	}
	/**
	 * Drops the discovered lists and characteristics; the callbacks and descriptorPending are left
	 * unchanged.
	 */
	public void release(){
		if(serviceList != null){
			serviceList.clear();
		    serviceList = null;
		}
		if(characterList != null){
			characterList.clear();
		   characterList = null;
		}
		
		readCharacteristic = null;
		writecharacteristic =null;
	}
	public void setDataCallBack(DataCallBack callBack) {
		this.dataCallBack = callBack;
	}
	/**
	 * Checked only when readiness is reached; if it is null at that moment, the event is not
	 * delivered later.
	 */
	public void setServicesDiscoveredCallback(ServicesDiscoveredCallback callback){
		this.callback = callback;
	}
	public interface DataCallBack {
		public abstract void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic);
		public abstract void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status);
	}
}

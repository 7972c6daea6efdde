/*
 * Holds a token, user, device id, key names and device name, set once by the constructor; the
 * given key-name array is kept as passed.
 */
package com.welbefen.smarthome.entity;

public class RedDevicePost {
	
	public RedDevicePost(String reqToken, String username, String idDevice,
			String[] keyNames, String deviceName) {
		super();
		this.reqToken = reqToken;
		this.username = username;
		this.idDevice = idDevice;
		this.keyNames = keyNames;
		DeviceName = deviceName;
	}
	private String reqToken;
	private String username;
	private String idDevice;
	private String[] keyNames;
	private String DeviceName;
	

}

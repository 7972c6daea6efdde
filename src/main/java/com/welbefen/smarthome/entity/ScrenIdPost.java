/*
 * Serializable request body with a token, user, device id, int array of info ids and device name,
 * all set once by the constructor, which keeps the array as passed.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;

public class ScrenIdPost implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public ScrenIdPost(String req_token, String username, String idDevice,int[] info_id, String deviceName) {
		super();
		this.req_token = req_token;
		this.username = username;
		this.idDevice = idDevice;
		this.info_id = info_id;
		DeviceName = deviceName;
	}
	
	private String    req_token;
	private String    username;
	private String    idDevice;
	private int[]     info_id;
	private String    DeviceName;
	

}

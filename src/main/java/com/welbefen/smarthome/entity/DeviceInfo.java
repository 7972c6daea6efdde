package com.welbefen.smarthome.entity;

/**
 * Fixed device type description. There are no setters, and deviceId has no getter.
 */
public class DeviceInfo {

	private int iamgeId;// index of the type's icon in T_Device.imageId
	private String deviceId;

	private String deviceType;
	private String subtype;
	// the app's own number for the kind of device
	private Integer appType;

	public DeviceInfo(String deviceId, String deviceType, String subtype,
			Integer appType, int iamgeId) {
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.subtype = subtype;
		this.appType = appType;
		this.iamgeId = iamgeId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public int getImageId() {
		return iamgeId;
	}

	public Integer getAppType() {
		return appType;
	}

	public String getSubtype() {
		return subtype;
	}
}

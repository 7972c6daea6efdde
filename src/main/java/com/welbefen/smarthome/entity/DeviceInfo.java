package com.welbefen.smarthome.entity;

/**
 * Fixed device type description. There are no setters, and deviceId has no getter.
 */
public class DeviceInfo {

	private int iamgeId;// 设备类型图标资源ID
	private String deviceId;

	private String deviceType;
	private String subtype;
	// 自定义数字的设备类型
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

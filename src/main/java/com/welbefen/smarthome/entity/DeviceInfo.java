package com.welbefen.smarthome.entity;

/**
 * Fixed device type description. There are no setters, and deviceId has no getter.
 */
public class DeviceInfo {

	private int iamgeId;// 设备类型图标资源ID
	private String deviceId;

	private String deviceType;
	private String reTurnType;
	// 自定义数字的设备类型
	private Integer myType;

	public DeviceInfo(String deviceId, String deviceType, String reTurnType,
			Integer myType, int iamgeId) {
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.reTurnType = reTurnType;
		this.myType = myType;
		this.iamgeId = iamgeId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public int getImageId() {
		return iamgeId;
	}

	public Integer getMyType() {
		return myType;
	}

	public String getReTurnType() {
		return reTurnType;
	}
}

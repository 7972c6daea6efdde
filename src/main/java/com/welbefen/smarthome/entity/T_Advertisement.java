package com.welbefen.smarthome.entity;

/**
 * 广告：图片地址
 */
public class T_Advertisement {

	private String url;

	public String getUrl() {
		return url;
	}
}

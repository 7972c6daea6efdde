package com.welbefen.smarthome.entity;

/**
 * A banner advertisement: its image URL.
 */
public class T_Advertisement {

	private String url;

	public String getUrl() {
		return url;
	}
}

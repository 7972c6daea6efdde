/*
 * Holds a request's token, user, equipment code, device name and channel records; the constructor
 * sets every field and keeps the given list itself, and no member changes them later.
 */
package com.welbefen.smarthome.entity;

import java.util.List;

public class ChannelRequest {
    public ChannelRequest(String req_token, String username, String equipment_code,
			String name_device, List<ChannelRecord> channel_list) {
		super();
		this.req_token = req_token;
		this.username = username;
		this.equipment_code = equipment_code;
		this.name_device = name_device;
		this.channel_list = channel_list;
	}

	private String req_token;
    private String username;
    private String equipment_code;
    private String name_device;
    private List<ChannelRecord> channel_list;
}

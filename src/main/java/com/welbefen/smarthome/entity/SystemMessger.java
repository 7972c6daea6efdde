package com.welbefen.smarthome.entity;

/**
 * A system message as getInform lists it. isRead 0 means unread; context is HTML text.
 */
public class SystemMessger {

	private int id;
	private int isRead;
	private String context;
	private String date;

	public int getId() {
		return id;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getContext() {
		return context;
	}

	public String getDate() {
		return date;
	}

}

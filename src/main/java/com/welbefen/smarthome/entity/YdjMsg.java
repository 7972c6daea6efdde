package com.welbefen.smarthome.entity;

/**
 * A message record as the server sends it (getNotices, getToAlarmRecord, getAlarmingRecord).
 */
public class YdjMsg {

	private Integer id;
	private String title;
	private String content;
	private String type;
	private String createTime;
	private int isRead;

	public Integer getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getIsRead() {
		return isRead;
	}
}

package com.welbefen.smarthome.entity;

import java.io.Serializable;

/**
 * A message row (notice, alarm record or alarming record). Also filled by Gson from a push's
 * extras JSON ({"type":..,"time":..,"content":..}); the title comes from the push alert.
 */
public class T_TalkMsg implements Serializable {

	private static final long serialVersionUID = 1L;
	private int _id;
	public String type;
	public String content;
	public String time;
	private int isRead;
	public String title;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

/*
 * Serializable holder for a title, content text and content URL, each set and read unchanged
 * through plain setters and getters.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;

public class T_Sharsdkclass implements Serializable {
	private static final long serialVersionUID = 1L;

	
	private String Content ;
	private String ContentUrl;
	private String title;
	
	
	
	public String getContent() {
		return Content;
	}
	public String getContentUrl() {
		return ContentUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setContent(String content) {
		Content = content;
	}
	public void setContentUrl(String contentUrl) {
		ContentUrl = contentUrl;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
}

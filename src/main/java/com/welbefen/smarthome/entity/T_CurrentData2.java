/*
 * Serializable holder for a token, a username and a T_CurrentData. userMsg starts as an empty
 * T_CurrentData, so getUserMsg returns an object rather than null unless setUserMsg(null) is
 * called.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;

public class T_CurrentData2 implements Serializable {
	private static final long serialVersionUID = 1L;

	
	public String getToken() {
		return token;
	}

	public T_CurrentData getUserMsg() {
		return userMsg;
	}

	public String getUsername() {
		return username;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUserMsg(T_CurrentData userMsg) {
		this.userMsg = userMsg;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	private String                   token;
	private String                   username;
	private T_CurrentData            userMsg= new T_CurrentData();
	
}

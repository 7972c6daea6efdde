/*
 * Serializable pair of a temporary pass string and its validity time, both given to the
 * constructor and replaceable through setters; neither value is checked or parsed here.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;

public class QrRespon implements Serializable  {
	private static final long serialVersionUID = 1L;
	
	private String tempass ;
	private String valiateTime;
	
	
	public QrRespon(String tempass, String valiateTime) {
		super();
		this.tempass = tempass;
		this.valiateTime = valiateTime;
	}
	
	public String getTempass() {
		return tempass;
	}
	
	public String getValiateTime() {
		return valiateTime;
	}
	
	public void setTempass(String tempass) {
		this.tempass = tempass;
	}
	public void setValiateTime(String valiateTime) {
		this.valiateTime = valiateTime;
	}
	
}

/*
 * Generic envelope for the server's replies, with data holding the typed payload. status is a
 * Boolean, so a reply without it leaves null rather than false.
 */
package com.welbefen.smarthome.http;

/**
 * The server's common reply: msg, code, status and data.
 */
public class Respones<T> {

	private String msg;
	private String code;
	private Boolean status;
	private T data;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}

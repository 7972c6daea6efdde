/*
 * Holds a reply's code, message, success flag and FamilyMessages payload.
 */
package com.welbefen.smarthome.entity;

public class Response {
	
	public String code;
	public String   msg;
	public boolean status;
	public FamilyMessages  data;
	
}

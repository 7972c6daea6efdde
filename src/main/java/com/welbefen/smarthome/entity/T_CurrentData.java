/*
 * Extends Estate with a nickname, family name, family id and house name, and serializes with it.
 * houseName has no accessor here, and idFamily is public as well as wrapped in a getter and
 * setter.
 */
package com.welbefen.smarthome.entity;

/**
 * Adds family and nickname fields to the Estate location data.
 */
public class T_CurrentData extends Estate {

	private static final long serialVersionUID = 1L;

	private String nickName;
	private String familyName;
	public  int    idFamily;
	private String houseName;

	public String getFamilyName() {
		return familyName;
	}

	public int getIdFamily() {
		return idFamily;
	}

	public String getNickName() {
		return nickName;
	}

	
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public void setIdFamily(int idFamily) {
		this.idFamily = idFamily;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

}

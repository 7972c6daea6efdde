package com.welbefen.smarthome.entity;

import java.io.Serializable;

/**
 * A family the user belongs to, as showUserAllFamily lists it.
 */
public class T_Family implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idFamily;
	private String familyName;

	public int getIdFamily() {
		return idFamily;
	}

	public String getFamilyName() {
		return familyName;
	}

}

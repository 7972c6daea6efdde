package com.welbefen.smarthome.entity;

import java.io.Serializable;

/**
 * A device group (id 0 = the whole house), base of the scene and single-control groups.
 */
public class T_Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idGroup;
	private String nameGroup;

	public int getIdGroup() {
		return idGroup;
	}

	public String getNameGroup() {
		return nameGroup;
	}

}

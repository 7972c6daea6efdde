/*
 * Extends T_Group with a list of T_Device channels, stored and returned as the same list reference
 * without copying.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;
import java.util.List;

public class T_SingleCtrl extends T_Group implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<T_Device> appGetDevNewAndOldFromGroup;

	public List<T_Device> getAppGetDevNewAndOldFromGroup() {
		return appGetDevNewAndOldFromGroup;
	}

	public void setAppGetDevNewAndOldFromGroup(List<T_Device> appGetDevNewAndOldFromGroup) {
		this.appGetDevNewAndOldFromGroup = appGetDevNewAndOldFromGroup;
	}

}

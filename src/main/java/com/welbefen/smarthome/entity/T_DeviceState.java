/*
 * Serializable pair of a control id and its state, both ints defaulting to 0.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;

public class T_DeviceState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int idCtrl ;
	private int state;
	public int getIdCtrl() {
		return idCtrl;
	}
	public int getState() {
		return state;
	}
	public void setIdCtrl(int idCtrl) {
		this.idCtrl = idCtrl;
	}
	public void setState(int state) {
		this.state = state;
	}
		
}

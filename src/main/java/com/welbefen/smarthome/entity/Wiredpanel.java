package com.welbefen.smarthome.entity;

import java.io.Serializable;

/**
 * Panel channel entry. Here idCtrl is a String, unlike the int idCtrl in T_Device.
 */
public class Wiredpanel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String    idCtrl;
	private String    nameChannel;
	
	
	
	public Wiredpanel(String idCtrl, String nameChannel) {
		super();
		this.idCtrl = idCtrl;
		this.nameChannel = nameChannel;
	}
	/**
	 * Leaves both fields null.
	 */
	public Wiredpanel() {
	}
	public String getIdCtrl() {
		return idCtrl;
	}
	public String getNameChannel() {
		return nameChannel;
	}
	public void setIdCtrl(String idCtrl) {
		this.idCtrl = idCtrl;
	}
	public void setNameChannel(String nameChannel) {
		this.nameChannel = nameChannel;
	}
	
}

package com.welbefen.smarthome.entity;

import java.io.Serializable;

/**
 * Panel channel entry. Here idCtrl is a String, unlike the int idCtrl in T_Device.
 */
public class Wiredpanel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String    idCtrl;
	private String    nameChannel;
	/**
	 * For a bound button of a wired panel: the 1-based button number (as text) the module channel
	 * is bound to. Null in a list of module channels.
	 */
	private String    number;
	
	
	
	public Wiredpanel(String idCtrl, String nameChannel) {
		super();
		this.idCtrl = idCtrl;
		this.nameChannel = nameChannel;
	}
	/**
	 * Leaves all fields null.
	 */
	public Wiredpanel() {
	}
	public String getIdCtrl() {
		return idCtrl;
	}
	public String getNameChannel() {
		return nameChannel;
	}
	public String getNumber() {
		return number;
	}
	public void setIdCtrl(String idCtrl) {
		this.idCtrl = idCtrl;
	}
	public void setNameChannel(String nameChannel) {
		this.nameChannel = nameChannel;
	}
	
}

package com.welbefen.smarthome.entity;

/**
 * A bound button of a wired panel: the 1-based button number (as text) and the module channel
 * bound to it.
 */
public class Wiredpanel2 {

	private String number;
	private String idCtrl;
	private String nameChannel;

	public String getNumber() {
		return number;
	}

	public String getIdCtrl() {
		return idCtrl;
	}

	public String getNameChannel() {
		return nameChannel;
	}
}

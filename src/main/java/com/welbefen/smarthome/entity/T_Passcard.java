/*
 * Extends T_PasscardFather with a temporary pass string and an int flag, both plain stored values.
 */
package com.welbefen.smarthome.entity;

public class T_Passcard extends T_PasscardFather{

	private static final long serialVersionUID = 1L;
	
	private String tempPass;
	private int    isQRorTemPass;
	
	public int getIsQRorTemPass() {
		return isQRorTemPass;
	}
	public String getTempPass() {
		return tempPass;
	}
	public void setIsQRorTemPass(int isQRorTemPass) {
		this.isQRorTemPass = isQRorTemPass;
	}
	public void setTempPass(String tempPass) {
		this.tempPass = tempPass;
	}
	
}

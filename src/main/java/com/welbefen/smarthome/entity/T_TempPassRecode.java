/*
 * Extends T_PasscardFather with a temporary pass string and an int flag, like T_Passcard but with
 * the flag named isQRorTP.
 */
package com.welbefen.smarthome.entity;

public class T_TempPassRecode extends T_PasscardFather {

	private static final long serialVersionUID = 1L;
	private int isQRorTP;
	private String tempPass;


	public int getIsQRorTP() {
		return isQRorTP;
	}

	public String getTempPass() {
		return tempPass;
	}

	public void setIsQRorTP(int isQRorTP) {
		this.isQRorTP = isQRorTP;
	}

	public void setTempPass(String tempPass) {
		this.tempPass = tempPass;
	}
	
}

/*
 * Serializable base for pass records, extended by T_Passcard and T_TempPassRecode. It holds a
 * guest's name, identity card, address, car number, car flag, creation and validity times, an id
 * and an int state. All values except state and hasCar are strings, stored and returned as given,
 * and the times are not parsed.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;

public class T_PasscardFather implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 1 rather than 0, so a record built without setState reads as 1.
	 */
	private int state = 1;
	private String carNumber ;
	private String guestName ;
	private String identityCard ;
	private String address ;
	private String createTime ;
	private String valiateTime ;
	private String id;
	/**
	 * Boolean, so it is null until set, unlike state.
	 */
	private Boolean hasCar;
	
	
	
	public String getAddress() {
		return address;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getGuestName() {
		return guestName;
	}

	public Boolean getHasCar() {
		return hasCar;
	}

	public String getId() {
		return id;
	}

	public String getIdentityCard() {
		return identityCard;
	}

	public int getState() {
		return state;
	}

	public String getValiateTime() {
		return valiateTime;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setGuestName(String guestName) {
		this.guestName = guestName;
	}

	public void setHasCar(Boolean hasCar) {
		this.hasCar = hasCar;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setValiateTime(String valiateTime) {
		this.valiateTime = valiateTime;
	}

}

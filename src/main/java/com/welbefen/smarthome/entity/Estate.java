/*
 * Serializable location record with an estate name and code, a building, a house number and two
 * integer flags that start at 0. The fields are public and can also be reached through getters and
 * setters.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;

public class Estate implements Serializable{
	private static final long serialVersionUID = 1L;

	public  String estatename ;
	public  String estatecode ;//estate code
	public  String buildName ;//building name
	public  String housecode ;//house number
	public  int    isCtalk      = 0;
	public  int    isCdoor      = 0;
	
	
	
	/**
	 * Returns an empty string rather than null, so a missing building name shows as empty text;
	 * the other getters pass null through unchanged.
	 */
	public String getBuildName() {
		return buildName == null ? "" : buildName;
	}
		
	public String getEstatecode() {
		return estatecode;
	}



	public String getEstatename() {
		return estatename;
	}



	public String getHousecode() {
		return housecode;
	}

	public int getIsCdoor() {
		return isCdoor;
	}



	public int getIsCtalk() {
		return isCtalk;
	}



	public void setBuildName(String buildName) {
		this.buildName = buildName;
	}


	public void setEstatecode(String estatecode) {
		this.estatecode = estatecode;
	}

	
	public void setEstatename(String estatename) {
		this.estatename = estatename;
	}

	
	public void setHousecode(String housecode) {
		this.housecode = housecode;
	}
	
	public void setIsCdoor(int isCdoor) {
		this.isCdoor = isCdoor;
	}

	
	public void setIsCtalk(int isCtalk) {
		this.isCtalk = isCtalk;
	}

}

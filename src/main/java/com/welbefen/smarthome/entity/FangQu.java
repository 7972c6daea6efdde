/*
 * Serializable record with an id, a name and a number for a defence entry, plus a selection flag.
 * The no-arg constructor leaves the three values null, while isSelect starts false in both
 * constructors.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;

public class FangQu implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer gid;
	private String nameDefence;
	private Integer numDefence;

	/**
	 * Boolean, so setIsSelect(null) is accepted and getIsSelect would then return null; it starts
	 * as false.
	 */
	private Boolean isSelect = false;

	public FangQu(Integer gid, String nameDefence, Integer numDefence) {
		this.gid = gid;
		this.nameDefence = nameDefence;
		this.numDefence = numDefence;
	}

	public FangQu() {
	}

	public Integer getGid() {
		return gid;
	}

	public Boolean getIsSelect() {
		return isSelect;
	}

	public String getNameDefence() {
		return nameDefence;
	}

	public Integer getNumDefence() {
		return numDefence;
	}

	public void setGid(Integer gid) {
		this.gid = gid;
	}

	public void setIsSelect(Boolean isSelect) {
		this.isSelect = isSelect;
	}

	public void setNameDefence(String nameDefence) {
		this.nameDefence = nameDefence;
	}

	public void setNumDefence(Integer numDefence) {
		this.numDefence = numDefence;
	}

}

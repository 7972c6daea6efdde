/*
 * Serializable device record with an id, a name, a type and a list of ChannelInfo channels. The
 * fields are public and also have getters and setters; the list is stored and returned as the same
 * reference, so changes made through getListChannel show in this object.
 */
package com.welbefen.smarthome.entity;

import java.io.Serializable;
import java.util.List;

public class Rdata implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String idDevice;
	public String nameDevice;
	public String typeDevice;
	public List<ChannelInfo> listChannel;
	
	public String getIdDevice() {
		return idDevice;
	}
	public List<ChannelInfo> getListChannel() {
		return listChannel;
	}
	public String getNameDevice() {
		return nameDevice;
	}
	public String getTypeDevice() {
		return typeDevice;
	}
	public void setIdDevice(String idDevice) {
		this.idDevice = idDevice;
	}
	public void setListChannel(List<ChannelInfo> listChannel) {
		this.listChannel = listChannel;
	}
	public void setNameDevice(String nameDevice) {
		this.nameDevice = nameDevice;
	}
	public void setTypeDevice(String typeDevice) {
		this.typeDevice = typeDevice;
	}
	
}

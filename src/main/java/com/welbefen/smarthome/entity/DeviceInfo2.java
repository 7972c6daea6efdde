package com.welbefen.smarthome.entity;

/**
 * Flat device-and-channel record. id_channel is numeric, while idChannel is a string.
 */
public class DeviceInfo2 {

    public String idDevice;
    public String idChannel;
    public String nameChannel;
    public String nameDevice;
    public String typeDevice;
    public int status;
    public int id_channel;
}

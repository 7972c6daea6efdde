package com.welbefen.smarthome.entity;

/**
 * A device channel saved in a scene. id_channel is numeric, while idChannel is a string.
 */
public class SceneDevice {

    public String idDevice;
    public String idChannel;
    public String nameChannel;
    public String nameDevice;
    public String typeDevice;
    public int status;
    public int id_channel;
}

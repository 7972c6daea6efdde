/*
 * Describes one device channel by equipment code, device name, channel number and channel name;
 * the private fields have no getters, so only the constructor and reflection reach them.
 */
package com.welbefen.smarthome.entity;

public class EquipmentInfo {
    private String equipment_code;
    private String name_device;
    private String num_channel;
    private String name_channel;

    public EquipmentInfo(String equipmentCode,String nameDevice,String numChannel, String nameChannel){
        equipment_code=equipmentCode;
        name_device=nameDevice;
        num_channel=numChannel;
        name_channel=nameChannel;
    }
}

/*
 * Names one channel of one device by id, as used in add-device and group requests.
 */
package com.welbefen.smarthome.entity;

public class DeviceChannelRef {
    public String idDevice;
    public String idChannel;

    public DeviceChannelRef(String idDevice,String idChannel){
        this.idDevice=idDevice;
        this.idChannel=idChannel;
    }


}

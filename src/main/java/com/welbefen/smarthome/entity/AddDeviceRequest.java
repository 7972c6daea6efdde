/*
 * Request body that adds the listed device channels to one group of a family.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class AddDeviceRequest{
    public String req_token;
    public String username;
    public int idFamily;
    public int idGroup;
    public ArrayList<DeviceChannelRef> deviceList;

    /**
     * Only family, group and list are set here; req_token and username stay null until a caller
     * assigns them.
     */
    public AddDeviceRequest(int family, int group, ArrayList<DeviceChannelRef> deviceList){
        idFamily=family;
        idGroup=group;
        this.deviceList=deviceList;
    }
}

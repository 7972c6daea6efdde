/*
 * Request body that creates a named group in a family from the listed device channels.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class GroupRequest {
    public String req_token;
    public String username;
    public int idFamily;
    public String nameGroup;
    public ArrayList<DeviceChannelRef> deviceList;

    /**
     * req_token and username stay null until a caller assigns them.
     */
    public GroupRequest(int family, String name,ArrayList<DeviceChannelRef> deviceList){
        idFamily=family;
        nameGroup=name;
        this.deviceList=deviceList;
    }
}

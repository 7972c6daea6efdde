/*
 * Request body naming the controls to remove from a group, sent with the request token and user
 * name.
 */
package com.welbefen.smarthome.entity;

import java.util.ArrayList;

public class DeleteDeviceRequest{
    public String reqToken;
    public String username;
    public int idGroup;
    public ArrayList<ControlId> listDelDevice;

    /**
     * All four fields come from the arguments, and the given list is kept as the same object.
     */
    public DeleteDeviceRequest(String req_token,String user,int group, ArrayList<ControlId> deviceList) {
        reqToken = req_token;
        username=user;
        idGroup=group;
        listDelDevice=deviceList;
    }


}

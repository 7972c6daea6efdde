/*
 * A named device group holding its devices, plus the screen's current selection as an id, a name
 * and a button. GroupInfo is the shape received in JSON, which FamilyDetail.loadDeviceGroups turns
 * into DeviceGroup objects.
 */
package com.welbefen.smarthome.entity;

import android.widget.Button;

import java.util.ArrayList;

public class DeviceGroup {
    int idGroup;
    String name;
    public ArrayList<Device> deviceList;
    public int selectId;
    public String selectName;
    /**
     * transient keeps the view out of Gson output.
     */
    public transient Button selectButton;
    int imagId;


    public DeviceGroup(String n, int id) {
        this.name = n;
        this.idGroup = id;
        deviceList = new ArrayList<Device>();
    }

    public int getIdGroup() {
        return idGroup;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
    }


    /**
     * The given list is kept as the same object; null becomes an empty list, so deviceList is
     * non-null after either constructor.
     */
    public DeviceGroup(String n, int id, ArrayList<Device> d) {
        this.name = n;
        this.idGroup = id;
        if (d == null) {
            deviceList = new ArrayList<Device>();
        } else {
            this.deviceList = d;
        }

    }


    public class GroupInfo {
        public int idGroup;
        public String nameGroup;
        public ArrayList<Device> appGetDevFromGroups;  //maybe null
    }


}
